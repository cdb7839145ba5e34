/*
 * Cleans up after a field is removed by deleting every field-to-color entry that refers to that
 * field.
 */
package jetbrains.youtrack.agile.reports.impl.cumulative

import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

/**
 * Registered as a Spring component so it can be found as a RemoveFieldHandler.
 */
@Component
class CumulativeRemoveFieldHandler : RemoveFieldHandler {
    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        // Only the field is matched; the bundle argument is not used.
        XdFieldWithColor.query(XdFieldWithColor::field eq field).asIterable().forEach { fieldWithColor ->
            fieldWithColor.delete()
        }
    }
}
