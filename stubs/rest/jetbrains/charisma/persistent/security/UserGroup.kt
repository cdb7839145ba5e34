// Stand-in for the YouTrack tracker's REST framework: user groups as gap entities, and the tracker's GET /api/groups.
package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.json.GapJson
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

open class UserGroup : XdDatabaseEntity() {
    override val xdEntity: XdUserGroup get() = entity.toXd()

    var name by string()

    companion object {
        fun findSecured(group: UserGroup): UserGroup = group.findSecured()
    }
}

/** The user groups, as the tracker lists them. */
@Path("groups")
class GroupsResource {
    @GET
    @Produces("application/json")
    fun list(@QueryParam("fields") fields: String?): String = GapJson.mapper.writeValueAsString(GapJson.write(
            XdUserGroup.all().asSequence().map { XodusDatabase.wrap(UserGroup::class.java, it.entity) }.toList(), GapJson.parseFields(fields ?: "id,name")))
}
