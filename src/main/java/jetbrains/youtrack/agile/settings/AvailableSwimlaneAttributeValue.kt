/*
 * Swimlane variant of an available attribute value: it passes the FilterField's base field to the
 * parent and builds presentation from the full FilterField and board entity.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField

open class AvailableSwimlaneAttributeValue(name: String? = null,
                                           agile: Agile? = null,
                                           private val filterField: FilterField? = null
) : AvailableAttributeValue(name, agile, filterField!!.baseField) {
  override val presentation: String? get() {
    return predefinedFieldAwarePresentation(this, agileEntity, filterField!!)
  }
}
