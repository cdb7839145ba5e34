/*
 * Turns a swimlane attribute value's name into display text, or into a stored field value, for an
 * agile board. Presentation falls back to the raw name when no value is found. Value lookup
 * searches the board's projects for a custom field able to parse the name.
 */
@file:JvmName("AttributeValueKt")

package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.PredefinedFilterField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull

/**
 * For a predefined field, the name is matched against project short names, yielding that project's
 * name or "Unknown". Any other field goes through getValuePresentation, which needs a non-null
 * name.
 */
fun predefinedFieldAwarePresentation(value: AttributeValue, agile: XdAgile, filterField: FilterField): String = when (filterField) {
    is PredefinedFilterField -> agile.projects.firstOrNull(PropertyEqual("shortName", value.name))?.name ?: "Unknown"
    else -> agile.getValuePresentation(value.field, value.name!!)
}

fun XdAgile.getValuePresentation(field: IField, valueName: String): String =
        getFieldValueByName(field, valueName)?.let { field.valueRenderer?.getPresentation(fromXdEntity(it), DetalizationLevel.PRIMITIVE) }
                ?: valueName

fun XdAgile.getFieldValueByName(field: IField, valueName: String): Any? {
    if (field.isPrototyped) {
        field.customFieldPrototype
                ?.toXd<XdCustomFieldPrototype>()
                ?.let {
                    // Projects are tried in board order, and the first value created from the
                    // string leaves the whole function at once through the non-local return.
                    projects.asSequence().forEach { project ->
                        it.getProjectCustomField(project)?.apply {
                            if (canSetValueString(valueName)) {
                                createValueFromString(valueName)?.let { value -> return value }
                            }
                        }
                    }
                }
        return null
    }
    // Non-prototyped fields resolve only the project field, by name via findProject, and every
    // other field gives null.
    return when (field) {
        predefinedFieldProject -> ProjectImpl.findProject(valueName)?.toXd<XdProject>()
        else -> null
    }
}
