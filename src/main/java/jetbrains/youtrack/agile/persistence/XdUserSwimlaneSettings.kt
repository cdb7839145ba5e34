/*
 * Holds one user's view state for one sprint: which swimlanes are hidden and whether orphans are
 * collapsed. Hidden swimlane ids are kept as a blob of serialized ids. hiddenSwimlanesSet reads
 * that blob into a set. setSwimlaneHidden edits that set and hands it to setHiddenSwimlanes, which
 * rewrites the whole blob, so every toggle re-encodes all hidden ids.
 */
package jetbrains.youtrack.agile.persistence

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import jetbrains.charisma.misc.EntityIdsSerializer
import jetbrains.exodus.core.dataStructures.hash.LongHashSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.persistent.OrderedLongIterable
import jetbrains.youtrack.agile.sprint.persistent.UserSwimlaneSettingsImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdUserSwimlaneSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserSwimlaneSettingsImpl, XdUserSwimlaneSettings>()

    var sprint: XdSprint by xdParent(XdSprint::swimlaneSettings)

    var user by xdLink1(XdUser)
    var hiddenSwimlanes by xdBlobProp()
    var orphansCollapsed by xdBooleanProp()

    /**
     * Builds a new set from the blob on each read, so any duplicate ids in the blob collapse into
     * one.
     */
    val hiddenSwimlanesSet: Set<Long>
        get() = LongHashSet() + OrderedLongIterable(hiddenSwimlanes)

    /**
     * Hiding an id that is already hidden, or showing one that is absent, still rewrites the blob
     * with the same ids.
     */
    fun setSwimlaneHidden(swimlaneId: Long, hidden: Boolean) {
        if (hidden) {
            setHiddenSwimlanes(hiddenSwimlanesSet + swimlaneId)
        } else {
            setHiddenSwimlanes(hiddenSwimlanesSet - swimlaneId)
        }
    }

    // Serializes the ids one after another into the hiddenSwimlanes blob
    private fun setHiddenSwimlanes(swimlaneIds: Iterable<Long>) {
        val newWorldOrder = ByteArrayOutputStream()
        // One scratch buffer is reused for every id passed to the serializer.
        val buf = ByteArray(9)
        try {
            for (localId in swimlaneIds) {
                EntityIdsSerializer.serializeId(localId, newWorldOrder, buf)
            }
            // The blob is replaced only after all ids are written, so it is never left
            // half-updated.
            hiddenSwimlanes = ByteArrayInputStream(newWorldOrder.toByteArray())
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }
}
