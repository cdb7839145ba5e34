/*
 * Each call produces a new one-to-many children link from a board to its columns.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.jvm.functions.Function0
import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.getEntityType

class XdAgileSpecialInlinedXdChildren0NClosure2(val oppositeLink: KProperty1<XdAgileColumn, XdAgile?>, val dbPropertyName: String) : Function0<XdParentToManyChildrenLink<XdAgile, XdAgileColumn>> {
    override fun invoke(): XdParentToManyChildrenLink<XdAgile, XdAgileColumn> {
        // This has the same shape as the sprint link: the entity type comes from the class, the
        // back-reference and stored name come from the constructor, and the false flag is fixed.
        return XdParentToManyChildrenLink(XdAgileColumn::class.getEntityType(), oppositeLink, dbPropertyName, false)
    }
}
