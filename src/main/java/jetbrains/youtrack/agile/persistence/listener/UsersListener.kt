/*
 * Keeps swimlane values on agile boards in step with user records. When a user's login changes or
 * the user becomes banned, values holding the old login are replaced with the current login. When
 * a user is removed, those values are deleted. Both paths find values through getAffectedValues,
 * which scans every swimlane settings object.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class UsersListener : AgileEntityListener<XdUser> {

    override val entityType: XdEntityType<XdUser> = XdUser

    override fun updatedSync(old: XdUser, current: XdUser) {
        // Acts only when banned has just changed to true or the login differs, so un-banning and
        // other edits leave swimlanes untouched.
        if ((old hasChanges XdUser::banned && current.banned) || old.login != current.login) {
            updateAffectedAgiles(old, current)
        }
    }

    private fun updateAffectedAgiles(old: XdUser, current: XdUser) {
        getAffectedValues(old.login).forEach { attributeValue ->
            val swimlaneSettings = attributeValue.parent
            attributeValue.delete()

            // Skips the new value when the settings already hold the current login, so renaming
            // onto an existing value leaves one entry.
            if (!swimlaneSettings.stringValues.contains(current.login)) {
                XdAttributeValue.new {
                    name = current.login
                    parent = swimlaneSettings
                }
            }
        }
    }

    /**
     * Deletes each matching value without adding a replacement.
     */
    override fun removedSync(removed: XdUser) {
        getAffectedValues(removed.login).forEach { attributeValue ->
            attributeValue.delete()
        }
    }

    // Swimlane values naming the given user on boards whose swimlanes are built on a single-user field
    private fun getAffectedValues(userLogin: String): Iterable<XdAttributeValue> =
        XdAttributeBasedSwimlaneSettings.all().asIterable()
            .filter { it.field?.type == singleUserFieldType }
            .flatMap { it.values.asIterable() }
            .filter { it.name == userLogin }
}
