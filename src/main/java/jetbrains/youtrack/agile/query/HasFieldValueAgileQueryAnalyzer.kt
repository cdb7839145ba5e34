/*
 * Adds a warning when the query uses any "has" field checks. It never reports an error and always
 * returns true.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import org.springframework.stereotype.Service

@Service
class HasFieldValueAgileQueryAnalyzer : AgileQueryAnalyzer {

    override fun analyzeQuery(agile: Entity, parseResult: IParseResult, warnings: MutableList<String>,
                              errors: MutableList<String>): Boolean {
        // Only one warning is added, whatever the number of such checks.
        if (usedValuesUtil.getHasFields(parseResult).isNotEmpty()) {
            warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.hasValueWarning"))
        }
        return true
    }
}
