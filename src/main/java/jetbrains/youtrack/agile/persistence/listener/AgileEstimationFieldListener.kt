/*
 * When one custom field prototype is replaced by another, this points every XdAgile whose
 * timePrototype is the old prototype at the new one instead.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class AgileEstimationFieldListener : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        val xdTo = to.toXd<XdCustomFieldPrototype>()
        val agiles = XdAgile.query(XdAgile::timePrototype eq from.toXd<XdCustomFieldPrototype>())
        // toList gathers the matches first, so the loop does not walk a live query whose filter
        // field each assignment changes.
        for (agile in agiles.toList()) {
            agile.timePrototype = xdTo
        }
    }

}
