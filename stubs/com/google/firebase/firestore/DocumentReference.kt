// Stand-in for Cloud Firestore (in-memory, for running the app and its tests on this machine).
// A document's reference (read and write it, reach its subcollections) and a snapshot of it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    internal val parentPath: String,
    val id: String,
) {
    val path: String get() = "$parentPath/$id"

    /** A subcollection: its documents are separate from this document's fields. */
    fun collection(collectionPath: String): CollectionReference = firestore.collection("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = firestore.complete {
        DocumentSnapshot(id, firestore.read(parentPath, id)?.let { LinkedHashMap(it) })
    }

    /** Replaces the document, or with [SetOptions.merge] changes only the fields [data] names. */
    fun set(data: Map<String, Any?>, options: SetOptions = SetOptions.OVERWRITE): Task<Void?> =
        firestore.commit(listOf(Write(this, data, options.merge)))

    /** Changes one top-level field; fails when the document does not exist. */
    fun update(field: String, value: Any?): Task<Void?> = firestore.update(this, field, value)
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /** The top-level field's value, or null when it is missing. */
    operator fun get(field: String): Any? = data?.let { lookup(it, field) }?.takeUnless { it === MISSING }

    fun getString(field: String): String? = get(field) as? String

    /** Only a stored floating-point value; an integer gives null (see [getLong]). */
    fun getDouble(field: String): Double? = get(field) as? Double

    /** Only a stored integer value; a floating-point one gives null (see [getDouble]). */
    fun getLong(field: String): Long? = get(field) as? Long
}

/** Marks a field that is not there, as opposed to one stored as null. */
internal val MISSING = Any()

internal fun lookup(data: Map<String, Any?>, field: String): Any? =
    if (data.containsKey(field)) data[field] else MISSING
