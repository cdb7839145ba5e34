/*
 * Reads a board cell's issue sort order from its sprint, or empty when missing.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.sprint.cell.BoardCell

/**
 * A null column, agile column or row throws rather than returning empty.
 */
fun BoardCell.getCellIssuesSortOrder(): Iterable<Long> =
        this.sprint.getSortOrder(this.column!!.agileColumn!!.xdEntity, this.row!!.entityLocalId)?.sortOrder
                ?: emptyList<Long>()
