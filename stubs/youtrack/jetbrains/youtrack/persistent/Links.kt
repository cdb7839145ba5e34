// Stand-in for the YouTrack tracker: adding an entity to a to-many link of another one (kept by name, no opposite end).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdToManyLink
import kotlinx.dnq.toXd

/** Adds [target] to the link [name] of [source], through a link delegate of that name (the store's public way to add a link). */
internal fun addToManyLink(source: Entity, name: String, target: Entity) =
    XdToManyLink<XdEntity, XdEntity>(name, false, null, null, false, false, null, null)
        .getValue(source.toXd(), XdEntity::entity).add(target.toXd())
