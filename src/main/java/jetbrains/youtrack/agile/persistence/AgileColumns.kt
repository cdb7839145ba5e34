/*
 * Extension functions tie an agile board's columns to one custom field, its state prototype.
 * Assigning a new field through columnsCustomField deletes every column setting and rebuilds the
 * columns from calculateStates. Each column ORs the filter nodes of its field values and uses the
 * result to select issues. assertCanMoveIssue checks that the board field and this column's values
 * exist in the issue's project. Other helpers list fields that can drive columns and find column
 * values by name or by issue.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.getIssueFilteringNode
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField
import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.query.NodeBase
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Localized in the default locale so they can be matched against the possible value names in
 * calculateStates.
 */
val DEFAULT_VISIBLE_COLUMNS =
        listOf(IssueStateSuppliedField.States.OPEN, IssueStateSuppliedField.States.IN_PROGERESS,
                IssueStateSuppliedField.States.FIXED, IssueStateSuppliedField.States.VERIFIED).map { it.presentation(LocaleUtil.DEFAULT_LOCALE) }

private fun XdAgile.initColumnSettings() {
    statePrototype?.let {
        calculateStates(projects.toList(), it, owner).forEach(this::newColumn)
    }
}

/**
 * intersect keeps the order of allPossibleStates: with possible values [Submitted, Open, Fixed],
 * the result is [Open, Fixed].
 */
fun calculateStates(projects: Iterable<XdProject>, statePrototype: XdCustomFieldPrototype, user: XdUser) : Collection<String> {
    val allPossibleStates = AgileImpl.getPossibleValues(projects.map { it.entity }, statePrototype.entity, user.entity)
    // falls back to the first four possible states when none of the default ones are available
    return allPossibleStates.intersect(DEFAULT_VISIBLE_COLUMNS).let {
         if (it.isEmpty()) allPossibleStates.take(4) else it
    }
}

var XdAgile.columnsCustomField: XdCustomFieldPrototype?
    get() = statePrototype
    set(field) {
        // Assigning the current field again keeps the existing columns. Otherwise the old columns
        // are deleted before re-initialisation, so no column from the previous field survives.
        if (field != statePrototype) {
            statePrototype = field
            columnSettings.asSequence().forEach { it.delete() }
            initColumnSettings()
        }
    }

fun XdAgileColumn.filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
    // A column with no field values yields an empty query rather than all issues.
    return getFilterNode()?.let { filterNode -> issues.query(filterNode) } ?: emptyQuery(XdIssue)
}

/**
 * Throws LogicException when the board has no column field. Throws ConstraintsValidationException
 * when the issue's project lacks that field or this column has no values there.
 */
fun XdAgileColumn.assertCanMoveIssue(issue: XdIssue) {
    agile.statePrototype?.let {
        val projectCustomField = it.getProjectCustomField(issue.project)
        val customFieldName = it.presentation

        if (projectCustomField == null) {
            throw ConstraintsValidationException(UserConstraintValidationException(
                    Localization.noColumnFieldForProject.invoke(customFieldName, issue.project.name, customFieldName, issue.project.name)))
        }

        if (getValuesForIssueProject(issue).isEmpty()) {
            val column = allPresentations.joinToString()
            throw ConstraintsValidationException(UserConstraintValidationException(
                    Localization.noColumnValueForProject.invoke(column, customFieldName, issue.project.name, column)))
        }
    } ?: throw LogicException(Localization.noColumnField.invoke())
}

/**
 * Folds the value nodes left to right, so values A, B, C give (A or B) or C. Returns null when the
 * column has no field values.
 */
fun XdAgileColumn.getFilterNode() : NodeBase? {
    var result: NodeBase? = null
    fieldValues.asSequence().forEach { fieldValue ->
        result = result?.let {
            it.or(fieldValue.getIssueFilteringNode())?: fieldValue.getIssueFilteringNode()
        }?: fieldValue.getIssueFilteringNode()
    }
    return result
}

private fun XdAgile.getAllProjectsFields(): Iterable<XdCustomFieldPrototype> {
    val projects = projects.toList()

    // Keeps prototypes whose instances cover every board project; with no projects, containsAll is
    // true, so every prototype passes.
    return XdCustomFieldPrototype.all().asIterable().filter {
        it.instances.mapDistinct(XdProjectCustomField::project).toList().containsAll(projects)
    }
}

val XdAgile.possibleColumnFields: Iterable<XdCustomFieldPrototype> get() {
    // Only single-value enum or state field types can drive columns.
    return getAllProjectsFields().filter { it.type == singleEnumFieldType || it.type == singleStateFieldType }
}

/**
 * Searches values across all columns and returns the first match, or null if no column has that
 * name.
 */
fun XdAgile.findColumnValueForName(name: String) = columnSettings.flatMapDistinct(XdAgileColumn::fieldValues).filter { it.name eq name }.firstOrNull()

fun XdAgile.getColumnFieldValue(issue: XdIssue): XdField? {
    // Null when the board has no column field or the issue has no value for it.
    return statePrototype?.getValues(issue)?.firstOrNull()
}
