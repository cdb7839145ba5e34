// Stand-in for the YouTrack tracker: the notification settings (the server's base URL links in notifications use).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdStringProp

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer) {
        /** The one configuration, made when missing. */
        fun get(): XdNotificationsConfig = all().asSequence().firstOrNull() ?: new()
    }

    var baseUrl by xdStringProp()
}
