/*
 * Stores one named swimlane value under its settings parent; matches compares a value's rendered,
 * unlocalized text with the name, and getValueForProject turns the name back into a value through
 * the project's custom field.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AttributeValueImpl
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

class XdAttributeValue(entity: Entity) : XdEntity(entity) {
  companion object : XdLegacyEntityType<AttributeValueImpl, XdAttributeValue>()

  var parent: XdAttributeBasedSwimlaneSettings by xdParent(XdAttributeBasedSwimlaneSettings::values)
  var name: String by xdRequiredStringProp()
  fun matches(value: Any?): Boolean {
    /**
     * With no value renderer the result is null, which never equals the required name, so matches
     * returns false.
     */
    return parent.filterField.valueRenderer?.let {
      it.getPresentation(value?.fromXdEntity<Any?>(), DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
    } == name
  }

  fun getValueForProject(project: XdProject): Any? {
    // Null when the parent has no field or the project lacks it.
    return parent.field?.let { it.getProjectCustomField(project) }?.let { it.createValueFromString(name) }
  }
}
