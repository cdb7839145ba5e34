/*
 * Adds board and sprint terms to a delegating builder created from the shared provider. Each
 * method returns the same builder, so calls can be chained.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.persistent.DelegatingQueryBuilder

open class AgileQueryBuilder : DelegatingQueryBuilder(queryBuilderProvider.createBuilder()) {

    fun appendHasBoard(boardName: String, has: Boolean): AgileQueryBuilder {
        val presentation = getBoardPresentation(boardName)
        if (has) {
            appendPositiveHas(presentation)
        } else {
            appendNegativeHas(presentation)
        }
        return this
    }

    fun appendSprint(sprint: XdSprint): AgileQueryBuilder {
        // The field is bound to the sprint's board, so the sprint name is matched within that
        // board.
        append(BoardSprintField(sprint.agile), sprint.name)
        return this
    }
}
