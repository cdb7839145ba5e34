/*
 * Passes an optional custom field and board straight to CustomFieldAgileUsage and adds no
 * behaviour.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField

open class SwimlaneSettingsAgileUsage(
    customField: CustomField? = null, agile: Agile? = null
) : CustomFieldAgileUsage(customField, agile)
