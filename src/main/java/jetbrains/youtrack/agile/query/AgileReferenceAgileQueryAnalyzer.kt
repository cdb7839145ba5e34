/*
 * Blocks a board query that refers back to the board it filters. Each field in the parsed query is
 * checked with its values. A board-sprint field bound to this board, or a sprint value whose
 * sprint belongs to this board, adds one error and stops the check with false.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.SprintAloneField
import jetbrains.youtrack.agile.persistence.parser.SprintFieldValue
import jetbrains.youtrack.api.l10n.localizer
import org.springframework.stereotype.Service

@Service
class AgileReferenceAgileQueryAnalyzer : AgileQueryAnalyzer {

    override fun analyzeQuery(agile: Entity, parseResult: IParseResult, warnings: MutableList<String>,
                              errors: MutableList<String>): Boolean {
        for ((field, values) in usedValuesUtil.getFieldValues(parseResult)) {
            if (field is BoardSprintField) {
                // A board-sprint field is rejected by the board it is bound to, whatever values
                // follow it.
                if (field.agile.entity == agile) {
                    errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
                    return false
                }
            } else if (field is SprintAloneField) {
                // Values that are not sprint values drop out through the safe cast; a query naming
                // a sprint of this board causes the error.
                if (values.any { (it.fieldValue as? SprintFieldValue)?.let { fieldValue -> (fieldValue.fieldValue as XdSprint).agile.entity == agile } == true }) {
                    errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
                    return false
                }
            }
        }
        // True means no self-reference was found; warnings are never added here.
        return true
    }
}
