/*
 * Reports how agile boards use a custom field by gathering boards that use it as state, for
 * swimlane settings and as estimation, and wrapping each board in a matching usage record.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldUsage
import jetbrains.charisma.persistence.customfields.CustomFieldUsagesAnalyzer

class CustomFieldAgileUsagesAnalyzer : CustomFieldUsagesAnalyzer {
    override fun getUsages(field: CustomField): Collection<CustomFieldUsage> {
        val result = ArrayList<CustomFieldUsage>()
        // Results are concatenated without deduplication, so a board that uses the field in
        // several roles appears once per role, in the order state, swimlane, estimation.
        result.addAll(Agile.getAgilesUsingFieldAsState(field).map { StateAgileUsage(field, it) })
        result.addAll(Agile.getAgilesUsingFieldForSwimlaneSettings(field).map { SwimlaneSettingsAgileUsage(field, it) })
        result.addAll(Agile.getAgilesUsingFieldAsEstimation(field).map { EstimationAgileUsage(field, it) })
        return result
    }

}
