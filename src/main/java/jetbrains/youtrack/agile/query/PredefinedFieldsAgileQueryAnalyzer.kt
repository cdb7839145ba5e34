/*
 * Warns about predefined fields that behave differently in board queries: saved query,
 * commented-by, time tracking work item fields and instant fields. Only the first matching field
 * adds a warning, and then the method returns. The result is always true, so these fields never
 * make a query fail.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.timetracking.parser.BaseWorkItemField
import org.springframework.stereotype.Service

@Service
class PredefinedFieldsAgileQueryAnalyzer : AgileQueryAnalyzer {

    override fun analyzeQuery(agile: Entity, parseResult: IParseResult, warnings: MutableList<String>,
                              errors: MutableList<String>): Boolean {
        // Field order decides which single warning appears; the loop goes through each field that
        // the parse result reports values for.
        for (field in usedValuesUtil.getFieldValues(parseResult).keys) {
            if (field == null) continue
            // Branches are tried in order: the two named beans by equality, then the work item
            // type, then membership in the instant fields.
            when (field) {
                predefinedFieldSavedQuery -> {
                    warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.savedQueryWarning"))
                    return true
                }
                predefinedFieldCommentedBy -> {
                    warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.commentedByWarning"))
                    return true
                }
                is BaseWorkItemField -> {
                    warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeTrackingFields"))
                    return true
                }
                else -> if (predefinedFieldService.instantFields.contains(field)) {
                    warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeBasedFiltersWarning"))
                    return true
                }
            }
        }
        return true
    }
}
