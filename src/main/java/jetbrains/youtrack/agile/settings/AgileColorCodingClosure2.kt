/*
 * Builds the delegate that reads an Agile board's color coding link. The link name is taken from
 * the accessed property, and the linked entity is passed to Agile.wrapColorCoding.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import kotlin.reflect.KProperty

internal object AgileColorCodingClosure2 : () -> ChildWrapper<Agile, ColorCoding> {

    override fun invoke(): ChildWrapper<Agile, ColorCoding> {
        // ColorCoding::agile points from the child back to its board; ChildWrapper receives it
        // together with the child class.
        val property = ColorCoding::agile
        val meta = LinkMetaData(resourceFactory = Agile.Companion.ColorCodingResourceFactory())
        return object : ChildWrapper<Agile, ColorCoding>(ColorCoding::class.java, property, meta) {
            override fun getValue(thisRef: Agile, property: KProperty<*>): ColorCoding? =
                    Agile.wrapColorCoding(thisRef.entity.getLink(name(property)))
        }
    }
}
