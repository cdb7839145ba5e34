/*
 * Each call produces a new optional one-child link from a board to its swimlane settings.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings

import kotlin.jvm.functions.Function0
import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToOneOptionalChildLink
import kotlinx.dnq.util.getEntityType

class XdAgileSpecialInlinedXdChild01Closure(val oppositeLink: KProperty1<XdSwimlaneSettings, XdAgile?>, val dbPropertyName: String) : Function0<XdParentToOneOptionalChildLink<XdAgile, XdSwimlaneSettings>> {
    override fun invoke(): XdParentToOneOptionalChildLink<XdAgile, XdSwimlaneSettings> {
        // The child's entity type is fixed here. The back-reference property and the stored name
        // pass through from the constructor unchanged.
        return XdParentToOneOptionalChildLink(XdSwimlaneSettings::class.getEntityType(), oppositeLink, dbPropertyName)
    }
}
