// Stand-in for Firebase Firestore, for running the app under Robolectric: one in-memory database per
// process with the queries, writes, batches and snapshot flows the app uses. Writes complete at once.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import java.security.SecureRandom

private typealias Doc = Map<String, Any?>

// Collection path -> document id -> fields. Never mutated: every write swaps in a new map.
private typealias Db = Map<String, Map<String, Doc>>

// A write to one document: gets its current fields (null when missing), returns the new ones (null deletes).
private typealias Op = Pair<String, (Doc?) -> Doc?>

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

interface LocalCacheSettings

// The stand-in keeps everything in memory, so the cache settings are accepted and not kept.
class PersistentCacheSettings private constructor() : LocalCacheSettings {
    class Builder internal constructor() {
        fun setSizeBytes(sizeBytes: Long) = this
        fun build() = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setLocalCacheSettings(settings: LocalCacheSettings) = this
        fun build() = FirebaseFirestoreSettings()
    }
}

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
    internal val state = MutableStateFlow<Db>(emptyMap())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    // Runs every op against one copy of the database and publishes it only if all of them succeed.
    // update{} is an atomic compare-and-set loop (ops are pure, so a retry is safe) and resumes
    // snapshot collectors only after the new state is in place, with no lock of ours held.
    internal fun commit(ops: List<Op>): Task<Void> = try {
        state.update { db ->
            val changed = LinkedHashMap<String, Doc?>()
            for ((path, op) in ops) {
                val after = op(if (path in changed) changed[path] else db.doc(path))
                checkRules(path, after)
                changed[path] = after
            }
            changed.entries.fold(db) { acc, (path, doc) -> acc.with(path, doc) }
        }
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    // Stand-in for the project's security rules: a family has at most two members.
    private fun checkRules(path: String, doc: Doc?) {
        val parts = path.split('/')
        if (parts.size == 2 && parts[0] == "families" && ((doc?.get("members") as? List<*>)?.size ?: 0) > 2) {
            throw FirebaseFirestoreException(
                "PERMISSION_DENIED: Missing or insufficient permissions.",
                FirebaseFirestoreException.Code.PERMISSION_DENIED,
            )
        }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

private fun Db.doc(path: String): Doc? = get(path.substringBeforeLast('/'))?.get(path.substringAfterLast('/'))

private fun Db.with(path: String, doc: Doc?): Db {
    val id = path.substringAfterLast('/')
    val coll = path.substringBeforeLast('/')
    return this + (coll to get(coll).orEmpty().toMutableMap().apply { if (doc == null) remove(id) else put(id, doc) })
}

abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal object Delete : FieldValue()
    internal class ArrayUnion(val items: List<Any?>) : FieldValue()
    internal class ArrayRemove(val items: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTimestamp
        @JvmStatic fun delete(): FieldValue = Delete
        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { norm(it, null) })
        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map { norm(it, null) })
    }
}

// Stores values the way Firestore returns them: whole numbers as Long, decimals as Double.
private fun norm(v: Any?, now: Timestamp?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    // A server timestamp becomes the client clock at write time and can be read back at once;
    // Firestore sets it on the server and by default reads it back as null until the write is
    // acknowledged.
    FieldValue.ServerTimestamp -> now
    is Map<*, *> -> v.entries.associate { (k, x) -> k as String to norm(x, now) }
    is List<*> -> v.map { norm(it, now) }
    else -> v
}

private fun setOp(data: Map<String, Any?>): (Doc?) -> Doc? = { applyFields(emptyMap(), data, dotted = false) }

private fun updateOp(path: String, data: Map<String, Any?>): (Doc?) -> Doc? = { old ->
    old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
    applyFields(old, data, dotted = true)
}

private fun applyFields(base: Doc, data: Map<String, Any?>, dotted: Boolean): Doc {
    val now = Timestamp.now()
    return data.entries.fold(base) { doc, (key, v) -> doc.putPath(if (dotted) key.split('.') else listOf(key), v, now) }
}

// A copy of this map with the value at the field path replaced, merged into or removed.
private fun Doc.putPath(path: List<String>, v: Any?, now: Timestamp): Doc {
    val key = path[0]
    val old = this[key]
    if (path.size > 1 && v === FieldValue.Delete && old !is Map<*, *>) return this
    return LinkedHashMap(this).apply {
        when {
            path.size > 1 -> put(key, ((old as? Doc) ?: emptyMap()).putPath(path.drop(1), v, now))
            v === FieldValue.Delete -> remove(key)
            v is FieldValue.ArrayUnion -> put(key, v.items.fold((old as? List<Any?>).orEmpty()) { l, x -> if (x in l) l else l + x })
            v is FieldValue.ArrayRemove -> put(key, (old as? List<*>).orEmpty().filter { it !in v.items })
            else -> put(key, norm(v, now))
        }
    }
}

private object Missing

private fun Doc.lookup(field: String): Any? =
    field.split('.').fold<String, Any?>(this) { m, k -> if (m is Map<*, *> && m.containsKey(k)) m[k] else return Missing }

// Firestore's cross-type order: null < booleans < numbers < timestamps < strings < arrays < maps.
private fun kind(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 5
    is Map<*, *> -> 6
    else -> 7
}

/**
 * Here values of any other type all rank after maps, and maps compare by their text form;
 * Firestore puts bytes, references and geopoints between strings and arrays, and compares maps key
 * by key. Strings compare by UTF-16 units rather than Firestore's UTF-8 bytes, and NaN sorts above
 * every number rather than below.
 */
private fun cmp(a: Any?, b: Any?): Int = when {
    kind(a) != kind(b) -> kind(a).compareTo(kind(b))
    a is Long && b is Long -> a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Boolean -> a.compareTo(b as Boolean)
    a is Timestamp -> a.compareTo(b as Timestamp)
    a is String -> a.compareTo(b as String)
    a is List<*> && b is List<*> -> a.zip(b).map { (x, y) -> cmp(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(b.size)
    a == b -> 0
    else -> a.toString().compareTo(b.toString())
}

internal class Filter(val field: String, val range: Boolean, val test: (Any?) -> Boolean)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(field: String, value: Any?, range: Boolean, test: (Any?, Any?) -> Boolean) =
        norm(value, null).let { v -> Query(db, collPath, filters + Filter(field, range) { test(it, v) }, orders, limit) }

    fun whereEqualTo(field: String, value: Any?) = where(field, value, false) { x, v -> cmp(x, v) == 0 }
    fun whereArrayContains(field: String, value: Any) =
        where(field, value, false) { x, v -> x is List<*> && x.any { cmp(it, v) == 0 } }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) =
        where(field, value, true) { x, v -> kind(x) == kind(v) && cmp(x, v) >= 0 }
    fun whereLessThan(field: String, value: Any) = where(field, value, true) { x, v -> kind(x) == kind(v) && cmp(x, v) < 0 }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, collPath, filters, orders + (field to direction), limit)

    /**
     * Any limit is accepted here. A limit of 0 yields no documents, and a negative one fails only
     * when the query runs, inside take. Firestore rejects a limit that is not positive as soon as
     * it is set.
     */
    fun limit(limit: Long) = Query(db, collPath, filters, orders, limit)

    /**
     * Completes at once from the current in-memory state; Firestore's get() may go to the server
     * and complete later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(run(db.state.value))

    internal fun run(state: Db): QuerySnapshot {
        // Like Firestore, a range filter without orderBy orders by its field; ties go by document id.
        val order = orders.ifEmpty { filters.filter { it.range }.take(1).map { it.field to Direction.ASCENDING } }
        val sign = { d: Direction -> if (d == Direction.DESCENDING) -1 else 1 }
        val byId = sign(order.lastOrNull()?.second ?: Direction.ASCENDING)
        val matches = state[collPath].orEmpty().entries.filter { (_, doc) ->
            filters.all { f -> doc.lookup(f.field).let { it !== Missing && f.test(it) } } &&
                order.all { (field, _) -> doc.lookup(field) !== Missing }
        }
        val sorted = matches.sortedWith { a, b ->
            order.asSequence().map { (f, d) -> sign(d) * cmp(a.value.lookup(f), b.value.lookup(f)) }.firstOrNull { it != 0 }
                ?: (byId * a.key.compareTo(b.key))
        }
        val docs = sorted.take(limit?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: Int.MAX_VALUE)
        return QuerySnapshot(docs.map { DocumentSnapshot(DocumentReference(db, "$collPath/${it.key}"), it.value) })
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference = document(newId())
    fun document(documentPath: String) = DocumentReference(db, "$collPath/$documentPath")
}

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun newId() = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot(db.state.value))
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(path to setOp(data)))
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(path to updateOp(path, data)))
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))
    fun delete(): Task<Void> = db.commit(listOf(path to { _ -> null }))
    internal fun snapshot(state: Db) = DocumentSnapshot(this, state.doc(path))
    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = mutableListOf<Op>()
    private var committed = false

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += ref.path to setOp(data) }
    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { ops += ref.path to updateOp(ref.path, data) }
    fun update(ref: DocumentReference, field: String, value: Any?) = update(ref, mapOf(field to value))

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return db.commit(ops.toList())
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists() = data != null
    fun get(field: String): Any? = data?.lookup(field)?.takeIf { it !== Missing }
    /**
     * In this stub a field of another type gives null from these typed getters; Firestore throws a
     * RuntimeException on such a type mismatch.
     */
    fun getString(field: String) = get(field) as? String
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
    fun getDouble(field: String) = (get(field) as? Number)?.toDouble()
    fun getBoolean(field: String) = get(field) as? Boolean
    fun getTimestamp(field: String) = get(field) as? Timestamp
    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.data == data
    override fun hashCode() = reference.hashCode() * 31 + data.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}

// Each emits the current result at once, then again whenever a write changes it.
fun Query.snapshots(): Flow<QuerySnapshot> = db.state.map { run(it) }.distinctUntilChanged()

fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = db.state.map { snapshot(it) }.distinctUntilChanged()
