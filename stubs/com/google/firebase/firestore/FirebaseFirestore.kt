// Stand-in for Cloud Firestore (in-memory, for running the app and its tests on this machine).
// The store, its writes (set, merge, update, batches) and the value rules Firestore applies.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.security.SecureRandom
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    /** Collection path ("users" or "users/u1/messages") to its documents, kept in id order. */
    private val collections = mutableMapOf<String, TreeMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference {
        val segments = collectionPath.trim('/').split('/')
        require(segments.size % 2 == 1 && segments.none { it.isEmpty() }) {
            "Invalid collection reference. Collection references must have an odd number of segments, " +
                "but $collectionPath has ${segments.size}."
        }
        return CollectionReference(this, segments.joinToString("/"))
    }

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [block] under the store's lock and turns its result or its exception into a completed task. */
    internal fun <T> complete(block: () -> T): Task<T> =
        try {
            Tasks.forResult(synchronized(this) { block() })
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /** Call under the lock (inside [complete]). */
    internal fun read(collection: String, id: String): Map<String, Any?>? = collections[collection]?.get(id)

    /** Call under the lock (inside [complete]); the documents in id order. */
    internal fun readAll(collection: String): List<Pair<String, Map<String, Any?>>> =
        collections[collection]?.map { it.key to it.value }.orEmpty()

    /** Applies all [writes] at once, with one server timestamp; a bad value fails them all. */
    internal fun commit(writes: List<Write>): Task<Void?> = complete {
        val now = Timestamp.now()
        val encoded = writes.map { it to encodeMap(it.data, now) }
        for ((write, data) in encoded) {
            val doc = write.doc
            val old = read(doc.parentPath, doc.id)
            val new = if (write.merge && old != null) merge(old, data) else data
            collections.getOrPut(doc.parentPath) { TreeMap() }[doc.id] = new
        }
        null
    }

    internal fun update(doc: DocumentReference, field: String, value: Any?): Task<Void?> = complete {
        val old = read(doc.parentPath, doc.id)
            ?: throw FirebaseException("NOT_FOUND: No document to update: ${doc.path}")
        val new = LinkedHashMap(old).apply { put(field, encode(value, Timestamp.now())) }
        collections.getValue(doc.parentPath)[doc.id] = new
        null
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

internal class Write(val doc: DocumentReference, val data: Map<String, Any?>, val merge: Boolean)

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += Write(documentRef, data.toMap(), merge = false)
    }

    fun commit(): Task<Void?> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        if (writes.size > 500) {
            return Tasks.forException(FirebaseException("INVALID_ARGUMENT: maximum 500 writes allowed per request"))
        }
        return firestore.commit(writes.toList())
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as the Timestamp of the write that carries it. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/**
 * Converts a value to what Firestore stores: Int becomes Long and serverTimestamp() becomes [now]
 * (a query passes null: not allowed there).
 */
internal fun encode(value: Any?, now: Timestamp?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> value
    is Int -> value.toLong()
    is FieldValue -> now ?: throw IllegalArgumentException("FieldValue.serverTimestamp() can only be written.")
    is List<*> -> value.map { encode(it, now) }
    is Map<*, *> -> encodeMap(value, now)
    else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${value.javaClass.name}")
}

private fun encodeMap(map: Map<*, *>, now: Timestamp?): Map<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { (key, value) ->
        require(key is String && key.isNotEmpty()) { "Invalid data. Field names must be non-empty strings: $key" }
        key to encode(value, now)
    }

/** Set with merge: fields not named in [new] stay, nested maps are merged the same way. */
private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
    val result = LinkedHashMap(old)
    for ((key, value) in new) {
        val before = result[key]
        @Suppress("UNCHECKED_CAST")
        result[key] = if (value is Map<*, *> && before is Map<*, *>) {
            merge(before as Map<String, Any?>, value as Map<String, Any?>)
        } else {
            value
        }
    }
    return result
}

private val random = SecureRandom()

internal fun autoId(): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(20) { chars[random.nextInt(chars.length)] })
}
