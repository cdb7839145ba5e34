/*
 * Warns when the query has values written without a field name, except state-group and project
 * values. It only warns and always returns true, so such queries stay accepted.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import org.springframework.stereotype.Service

@Service
class AloneValueAnalyzer : AgileQueryAnalyzer {

    override fun analyzeQuery(agile: Entity, parseResult: IParseResult, warnings: MutableList<String>,
                              errors: MutableList<String>): Boolean {
        val aloneValues = usedValuesUtil.getAloneFieldValues(parseResult)
        // One warning is added however many such values appear.
        if (aloneValues.any { it !is GroupStateFieldValue && it !is ProjectFieldValue }) {
            warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.aloneValuesWarning"))
        }
        return true
    }
}
