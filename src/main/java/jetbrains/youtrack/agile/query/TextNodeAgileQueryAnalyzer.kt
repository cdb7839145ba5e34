/*
 * Checks an agile board query for free-text search and, if it finds one, adds a localized warning
 * while still accepting the query.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import org.springframework.stereotype.Service

@Service
class TextNodeAgileQueryAnalyzer : AgileQueryAnalyzer {

    override fun analyzeQuery(agile: Entity, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        if (jetbrains.charisma.parser.usedValuesUtil.hasTextSearch(parseResult)) {
            warnings.add(jetbrains.youtrack.api.l10n.localizer.localizedMsg("AgileQueryAnalyzer.textSearchIsNotAllowed"))
        }
        // Returns true in every case, so text search only produces a warning and never blocks the
        // query; the errors list is never touched.
        return true
    }

}
