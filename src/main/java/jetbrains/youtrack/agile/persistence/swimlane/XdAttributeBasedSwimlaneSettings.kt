/*
 * Holds the settings for swimlanes that are built from the values of one field. That field is
 * either a linked custom field prototype or a predefined field named by a presentation string.
 * `filterField` resolves which one applies, and `settingsLogic` picks a logic object based on that
 * field's kind. Swimlane ids are the local ids of the child value entities, in sorted order. New
 * instances start enabled before the caller's initializer runs.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.date.ParserDateField
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.link.xdLink0_1
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdStringProp

class XdAttributeBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {
    /**
     * Child value entities whose local entity ids serve as the swimlane ids.
     */
    val values by xdChildren0_N(XdAttributeValue::parent)

    var field by xdLink0_1(XdCustomFieldPrototype, onDeletePolicy = OnDeletePolicy.CASCADE)

    var predefinedFieldPresentation by xdStringProp()

    /**
     * A set custom field takes precedence; the presentation string is looked up only when `field`
     * is null, and a failed lookup on either path throws through `!!`.
     */
    val filterField: IField get() {
        this.field?.let { return categorizedFieldService.findCategorizedField(it.entity)!! }
        return predefinedFieldService.findPredefinedField(predefinedFieldPresentation)!!
    }

    override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> {
        // For example, values with local ids 7, 3 and 5 yield 3, 5, 7; the sprint argument is not
        // used.
        return values.asSequence().map { it.entityId.localId }.sorted().asIterable()
    }

    /**
     * Recomputed on every access; the checks run in order: project field first, then predefined
     * instant fields, then custom date fields, and any other field falls through to bundle logic.
     */
    override val settingsLogic: SwimlaneSettingsLogic
        get() = this.filterField.let {
            if (it == predefinedFieldProject) {
                ProjectBasedSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
            } else if (predefinedFieldService.instantFields.contains(it)) {
                DatePredefinedFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
            } else if (it is ParserDateField) {
                DateCustomFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
            } else {
                BundleFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
            }
        }

    companion object : XdLegacyEntityType<AttributeBasedSwimlaneSettingsImpl, XdAttributeBasedSwimlaneSettings>() {
        override fun new(init: XdAttributeBasedSwimlaneSettings.() -> Unit): XdAttributeBasedSwimlaneSettings {
            return super.new {
                // Set before `init()` so the caller's block can still override it.
                enabled = true
                init()
            }
        }
    }
}
