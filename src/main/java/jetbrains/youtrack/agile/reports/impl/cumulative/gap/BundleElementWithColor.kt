/*
 * Exposes a stored colored field entity as a REST resource that pairs a bundle element with a
 * display color and a parent report. On read, the raw child link is wrapped as a BundleElement and
 * the stored integer colorIndex becomes a FieldStyle. updateFrom writes both back from another
 * entity, turning the style's id into colorIndex.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.reports.impl.cumulative.XdFieldWithColor
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class BundleElementWithColor : XdDatabaseEntity() {
  override val xdEntity: XdFieldWithColor
    get() = entity.toXd()

  // bundle element is stored as a child link named "field"
  var element: BundleElement? by nullableDelegate {
    object : DirectedWrapper<BundleElementWithColor, BundleElement>(BundleElement::class.java, LinkMetaData("field", ChildLinkResourceFactory())) {
      override fun getValue(thisRef: BundleElementWithColor, property: KProperty<*>): BundleElement? {
        // The raw linked value is wrapped instead of returned directly, and a missing link gives
        // null.
        return getRawValue(property, thisRef)?.let { BundleElement.wrap(it) }
      }
    }
  }

  /**
   * Hidden from JSON, so clients see the color only through color.
   */
  @get:JsonIgnore
  private var colorIndex: Int by integer().by("colorIndex")

  open val color: FieldStyle by readOnlyDelegate {
    FieldStyle(colorIndex)
  }

  var report: IndependentCumulativeFlowReport? by parent_many(IndependentCumulativeFlowReport::values)

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)

    apply(that, BundleElementWithColor::element) { it.element?.findSecured() }
    // Color is copied only when the incoming entity provides it. The cast expects that entity to
    // be a BundleElementWithColor, and the style id is narrowed to Int.
    if (that.provides(BundleElementWithColor::color)) {
      colorIndex = (that as BundleElementWithColor).color.id.toInt()
    }
  }
}
