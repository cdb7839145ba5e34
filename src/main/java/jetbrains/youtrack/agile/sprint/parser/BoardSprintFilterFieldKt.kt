/*
 * Finds the board sprint filter field for an agile board.
 */
@file:JvmName("BoardSprintFilterFieldKt")

package jetbrains.youtrack.agile.sprint.parser

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintFieldNode
import jetbrains.youtrack.agile.persistence.parser.getBoardPresentation
import jetbrains.youtrack.api.parser.IField

/**
 * Searches by the board's presentation name, then keeps only the node whose agile is this same
 * board.
 */
fun findBoardFilterField(agile: XdAgile): IField? =
        BaseField.findCategoryField(getBoardPresentation(agile.name)) { it is BoardSprintFieldNode && it.field.agile == agile }
