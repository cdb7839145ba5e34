/*
 * Serves a profile's last-visited sprints as a read-only collection whose elements are looked up
 * by board id, not sprint id. A lookup resolves the board, asks the profile for its last visited
 * sprint on that board, and wraps it as the element resource.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.charisma.main.findById
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1
import javax.ws.rs.NotFoundException

object VisitedSprintsResource : ReadOnlyResourceFactory<AgileUserProfile, Iterable<Sprint>> {
    override fun getSubResourceForEntity(parent: AgileUserProfile, property: KProperty1<AgileUserProfile, Iterable<Sprint>>, filter: ((AgileUserProfile, Any) -> Boolean)?): Any? {
        return object : IterableValueWithSubResources<AgileUserProfile, Sprint>(parent, property) {
            override fun getElementById(id: String): Any {
                // The id names an Agile board, and a missing or removed board answers 404.
                val agile = findById(Agile::class, id)?.entity
                return if (agile == null || agile.isRemoved) {
                    throw NotFoundException()
                } else {
                    val sprint = parent.profile?.getLastVisitedSprint(agile.toXd<XdAgile>())

                    // A profile with no remembered sprint, or a removed one, also answers 404.
                    return if (sprint == null || sprint.isRemoved) {
                        throw NotFoundException()
                    } else getElementResource(XodusDatabase.wrap(Sprint::class.java, sprint.entity))
                }
            }
        }
    }

}
