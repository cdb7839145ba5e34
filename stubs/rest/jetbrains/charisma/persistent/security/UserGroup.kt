// Stand-in for the YouTrack tracker's REST framework: user groups as gap entities.
package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

open class UserGroup : XdDatabaseEntity() {
    override val xdEntity: XdUserGroup get() = entity.toXd()

    var name by string()

    companion object {
        fun findSecured(group: UserGroup): UserGroup = group.findSecured()
    }
}
