/*
 * Each call produces a new optional one-child link from a board to its card color coding.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.jvm.functions.Function0
import kotlin.reflect.KProperty1

import kotlinx.dnq.link.XdParentToOneOptionalChildLink
import kotlinx.dnq.util.getEntityType

class XdAgileSpecialInlinedXdChild01Closure2(val oppositeLink: KProperty1<XdCardColorCoding, XdAgile?>, val dbPropertyName: String) : Function0<XdParentToOneOptionalChildLink<XdAgile, XdCardColorCoding>> {
    override fun invoke(): XdParentToOneOptionalChildLink<XdAgile, XdCardColorCoding> {
        // oppositeLink leads from the color coding back to its board, matching the nullable
        // XdAgile it reads.
        return XdParentToOneOptionalChildLink(XdCardColorCoding::class.getEntityType(), oppositeLink, dbPropertyName)
    }
}
