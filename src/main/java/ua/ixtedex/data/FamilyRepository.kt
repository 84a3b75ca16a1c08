/*
 * Keeps a family's Firestore records: creating a family with a join code and default event types,
 * joining by code, observing, editing fields, upgrading older type sets and leaving. Each code is
 * stored as its own document in "codes" that points to the family id, so joining reads that record
 * before touching the family. Membership is stored twice, as the members array that findMyFamily
 * queries and the memberRoles map keyed by uid, and join and leave update both in one write.
 * typesVersion 6 marks a family whose types are current: createFamily writes it directly and
 * upgradeTypes raises older families to it.
 */
package ua.ixtedex.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import ua.ixtedex.domain.DEFAULT_TYPES
import ua.ixtedex.domain.EventType
import ua.ixtedex.domain.Family
import ua.ixtedex.domain.HEIGHT
import ua.ixtedex.domain.LAXATIVE
import ua.ixtedex.domain.MEDICINE
import ua.ixtedex.domain.ReminderRule
import ua.ixtedex.domain.Role
import ua.ixtedex.domain.SLEEP
import ua.ixtedex.domain.TEMPERATURE
import ua.ixtedex.domain.TOILET
import ua.ixtedex.domain.TYPES_VERSION
import ua.ixtedex.domain.WEIGHT
import ua.ixtedex.domain.generateCode
import ua.ixtedex.domain.normalizeCode

class FamilyRepository(private val db: FirebaseFirestore) {
    private val families = db.collection("families")

    suspend fun findMyFamily(uid: String): Family? {
        // Only one match is read, so a user listed in several families gets whichever comes first;
        // null when there is none.
        val snap = families.whereArrayContains("members", uid).limit(1).get().await()
        return snap.documents.firstOrNull()?.toFamily()
    }

    suspend fun createFamily(uid: String, role: Role, childName: String): Family {
        val ref = families.document()
        val code = generateCode()
        // One batch, so the family, its code record and every default type are committed together
        // or not at all.
        val batch = db.batch()
        batch.set(ref, mapOf(
            "childName" to childName,
            "code" to code,
            "members" to listOf(uid),
            "memberRoles" to mapOf(uid to role.id),
            "typesVersion" to TYPES_VERSION,
            "createdAt" to FieldValue.serverTimestamp(),
        ))
        batch.set(db.collection("codes").document(code), mapOf("familyId" to ref.id))
        // References are made before any write so their ids are known, which lets the laxative
        // type point at the toilet type's id.
        val typeRefs = DEFAULT_TYPES.map { ref.collection("types").document() }
        // This requires TOILET to be in DEFAULT_TYPES; indexOf would otherwise give -1.
        val toiletId = typeRefs[DEFAULT_TYPES.indexOf(TOILET)].id
        DEFAULT_TYPES.zip(typeRefs).forEach { (type, typeRef) ->
            val bound = if (type == LAXATIVE) type.copy(effectTypeId = toiletId) else type
            batch.set(typeRef, bound.toFirestore())
        }
        batch.commit().await()
        // Built locally from the written values, so createdAt is not read back.
        return Family(ref.id, childName, code, listOf(uid), mapOf(uid to role), typesVersion = TYPES_VERSION)
    }

    suspend fun joinFamily(uid: String, role: Role, code: String): Family {
        // The entered code is normalized first so it matches the form used as the document id.
        val mapping = db.collection("codes").document(normalizeCode(code)).get().await()
        val familyId = mapping.getString("familyId")
            ?: throw JoinException(JoinException.Reason.NOT_FOUND)
        val ref = families.document(familyId)
        try {
            ref.update(mapOf(
                "members" to FieldValue.arrayUnion(uid),
                "memberRoles.$uid" to role.id,
            )).await()
        } catch (e: FirebaseFirestoreException) {
            // A permission denial is reported as a full family; any other Firestore error is
            // rethrown unchanged.
            if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                throw JoinException(JoinException.Reason.FULL)
            }
            throw e
        }
        // Read back after the update so the result includes the other members and any fields set
        // since creation.
        return ref.get().await().toFamily()
    }

    fun observeFamily(familyId: String): Flow<Family> =
        families.document(familyId).snapshots().map { it.toFamily() }

    /**
     * These setters start the update without awaiting it, so they return before the write finishes
     * and do not report failures.
     */
    fun setPhoto(familyId: String, photo: String?) {
        // Passing null removes the field instead of storing a null value.
        families.document(familyId).update("photo", photo ?: FieldValue.delete())
    }

    fun setChildName(familyId: String, childName: String) {
        families.document(familyId).update("childName", childName)
    }

    /**
     * The dotted path changes one member's role without replacing the rest of memberRoles.
     */
    fun setRole(familyId: String, uid: String, role: Role) {
        families.document(familyId).update("memberRoles.$uid", role.id)
    }

    /**
     * Одноразовая миграция типов событий семьи до текущей версии схемы.
     * Уже засеянные типы не подменяются целиком — добавляются новые значения
     * по умолчанию и точечно меняются отдельные поля, чтобы не потерять правки
     * семьи. `typesVersion` повышается последним в том же батче.
     */
    suspend fun upgradeTypes(family: Family) {
        if (family.typesVersion >= TYPES_VERSION) return
        val ref = families.document(family.id)
        val typesCol = ref.collection("types")
        val existing = typesCol.get().await().documents.map { it.toEventType() }
        // Each flag is true when the family is older than the version that brought that change;
        // for typesVersion 3, needSeedAll, needLiquid and needTemp are true and the first two are
        // false.
        val needLaxative = family.typesVersion < 2
        val needQuick = family.typesVersion < 3
        val needSeedAll = family.typesVersion < 4
        val needLiquid = family.typesVersion < 5
        val needTemp = family.typesVersion < 6
        // Null when the family has no toilet type, in which case an added laxative gets no effect
        // link.
        val toiletId = existing.firstOrNull { it.name == TOILET.name }?.id
        val batch = db.batch()
        // New types go after the highest existing order; with no types, numbering starts at 0.
        var order = (existing.maxOfOrNull { it.order } ?: -1) + 1
        val additions = buildList {
            if (needLaxative) add(LAXATIVE)
            if (needSeedAll) addAll(listOf(WEIGHT, HEIGHT))
        }
        // Defaults are matched by name, so a type the family already has is not added twice.
        additions
            .filter { d -> existing.none { it.name == d.name } }
            .forEach { d ->
                val type = if (d == LAXATIVE) d.copy(effectTypeId = toiletId)
                           else d
                batch.set(typesCol.document(), type.copy(order = order++).toFirestore())
            }
        existing.forEach { type ->
            val patched: EventType = when (type.name) {
                // The rule is reset only when it is Off, and tags only when empty, so values the
                // family chose stay.
                TOILET.name -> type.copy(
                    rule = if (needLaxative && type.rule == ReminderRule.Off) TOILET.rule else type.rule,
                    tags = if (needQuick) type.tags.ifEmpty { TOILET.tags } else type.tags,
                    quick = needQuick || type.quick,
                )
                LAXATIVE.name -> type.copy(
                    quick = needQuick || type.quick,
                    unit = when {
                        needSeedAll && type.unit == null -> LAXATIVE.unit
                        needLiquid && type.unit == "мл" -> LAXATIVE.unit
                        else -> type.unit
                    },
                    effectTypeId = if (needSeedAll && type.effectTypeId == null) toiletId
                                   else type.effectTypeId,
                )
                MEDICINE.name -> if (needSeedAll) type.copy(unit = type.unit ?: MEDICINE.unit)
                                 else type
                SLEEP.name -> if (needSeedAll) type.copy(hasEnd = true) else type
                TEMPERATURE.name -> if (needTemp) type.copy(unit = type.unit ?: TEMPERATURE.unit)
                                    else type
                else -> type
            }
            // Only types that actually changed are rewritten.
            if (patched != type) batch.set(typesCol.document(type.id), patched.toFirestore())
        }
        // Because the version is raised in the same batch, a failed commit leaves the old version
        // and the next call repeats the whole upgrade.
        batch.update(ref, "typesVersion", TYPES_VERSION)
        batch.commit().await()
    }

    suspend fun leaveFamily(familyId: String, uid: String) {
        families.document(familyId).update(mapOf(
            "members" to FieldValue.arrayRemove(uid),
            "memberRoles.$uid" to FieldValue.delete(),
        )).await()
    }
}
