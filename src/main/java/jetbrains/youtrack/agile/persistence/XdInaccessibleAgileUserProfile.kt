/*
 * Declares an agile user profile entity type stored as InaccessibleAgileUserProfile in the legacy
 * store, with a factory that ties each new profile to a user.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdNaturalEntityType

class XdInaccessibleAgileUserProfile(entity: Entity) : XdAgileUserProfile(entity) {
    companion object : XdNaturalEntityType<XdInaccessibleAgileUserProfile>("InaccessibleAgileUserProfile", LegacyStoreContainer) {
        /**
         * The owner is set before the caller's init block runs, so init can read it or replace it.
         */
        fun new(user: XdSuperUser, init: XdInaccessibleAgileUserProfile.() -> Unit = {}): XdInaccessibleAgileUserProfile =
                super.new {
                    owner = user
                    init()
                }
    }
}
