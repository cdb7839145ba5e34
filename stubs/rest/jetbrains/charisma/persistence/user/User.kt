// Stand-in for the YouTrack tracker's REST framework: users as gap entities.
package jetbrains.charisma.persistence.user

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class User : XdDatabaseEntity() {
    override val xdEntity: XdUser get() = entity.toXd()

    var login by string()
    var fullName by string()

    companion object {
        fun find(user: User): User = user.find()
    }
}
