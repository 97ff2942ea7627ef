// Stand-in for Cloud Firestore (in-memory, for running the app and its tests on this machine).
// Queries over one collection: filters, ordering and limit, computed from the stored documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = encode(value, null)
        return copy(filters = filters + { data -> sameValue(lookup(data, field), wanted) })
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        require(values.isNotEmpty() && values.size <= 30) {
            "Invalid Query. A non-empty array of at most 30 values is required for 'in' filters."
        }
        val wanted = values.map { encode(it, null) }
        return copy(filters = filters + { data -> lookup(data, field).let { v -> wanted.any { sameValue(v, it) } } })
    }

    /** Documents without [field] are left out, as Firestore does. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    /**
     * Every query is answered here; the real service fails some queries that mix filters and
     * orderBy on different fields with FAILED_PRECONDITION until a composite index exists.
     */
    fun get(): Task<QuerySnapshot> = firestore.complete {
        val matching = firestore.readAll(path).filter { (_, data) ->
            filters.all { it(data) } && orders.all { (field, _) -> lookup(data, field) !== MISSING }
        }
        val sorted = if (orders.isEmpty()) matching else matching.sortedWith(::compareDocuments)
        val limited = sorted.take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        QuerySnapshot(limited.map { (id, data) -> DocumentSnapshot(id, LinkedHashMap(data)) })
    }

    /** By each orderBy field in turn, then by id in the direction of the last one (as Firestore). */
    private fun compareDocuments(a: Pair<String, Map<String, Any?>>, b: Pair<String, Map<String, Any?>>): Int {
        for ((field, direction) in orders) {
            val c = compareFirestoreValues(lookup(a.second, field), lookup(b.second, field))
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        val c = a.first.compareTo(b.first)
        return if (orders.last().second == Direction.DESCENDING) -c else c
    }

    private fun copy(
        filters: List<(Map<String, Any?>) -> Boolean> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long = this.limit,
    ): Query = Query(firestore, path, filters, orders, limit)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a generated 20-character id. */
    fun document(): DocumentReference = document(autoId())

    /**
     * Rejects any slash; the real SDK also takes a relative path such as "doc/sub/doc2" and
     * returns that nested document.
     */
    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty() && '/' !in documentPath) { "Invalid document id: '$documentPath'" }
        return DocumentReference(firestore, path, documentPath)
    }
}

/**
 * Only the document list; the real class also offers size(), isEmpty(), iteration and metadata.
 */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** Firestore equality: numbers compare by value (1 equals 1.0); a missing field equals nothing. */
private fun sameValue(stored: Any?, wanted: Any?): Boolean = when {
    stored === MISSING -> false
    stored is Number && wanted is Number -> compareFirestoreValues(stored, wanted) == 0
    else -> stored == wanted
}

/** Firestore's order: null, booleans, numbers, timestamps, strings, lists, maps. */
private fun compareFirestoreValues(a: Any?, b: Any?): Int {
    val rankA = typeRank(a)
    val rankB = typeRank(b)
    if (rankA != rankB) return rankA.compareTo(rankB)
    return when {
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}

private fun typeRank(value: Any?): Int = when (value) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 5
    else -> 6
}
