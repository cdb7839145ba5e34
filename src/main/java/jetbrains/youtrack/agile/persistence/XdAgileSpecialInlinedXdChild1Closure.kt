/*
 * Each call produces a new required one-child link from a board to its report settings.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.jvm.functions.Function0
import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToOneRequiredChildLink
import kotlinx.dnq.util.getEntityType

class XdAgileSpecialInlinedXdChild1Closure(val oppositeLink: KProperty1<XdAgileReportSettings, XdAgile?>, val dbPropertyName: String) : Function0<XdParentToOneRequiredChildLink<XdAgile, XdAgileReportSettings>> {
    override fun invoke(): XdParentToOneRequiredChildLink<XdAgile, XdAgileReportSettings> {
        // This differs from the swimlane and color coding links, which use the optional link type;
        // the required type is used here instead.
        return XdParentToOneRequiredChildLink(XdAgileReportSettings::class.getEntityType(), oppositeLink, dbPropertyName)
    }
}
