/*
 * Each call produces a new one-to-many children link from a board to its sprints.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.jvm.functions.Function0
import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.getEntityType

class XdAgileSpecialInlinedXdChildren0NClosure(val oppositeLink: KProperty1<XdSprint, XdAgile?>, val dbPropertyName: String) : Function0<XdParentToManyChildrenLink<XdAgile, XdSprint>> {
    override fun invoke(): XdParentToManyChildrenLink<XdAgile, XdSprint> {
        // The trailing false is the same fixed flag passed for the columns link. The other
        // arguments pass through unchanged.
        return XdParentToManyChildrenLink(XdSprint::class.getEntityType(), oppositeLink, dbPropertyName, false)
    }
}
