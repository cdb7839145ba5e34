/*
 * Decides whether a sprint name is still backed by a board's sync field, and applies renames of
 * field values to sprints. A name counts as used if some project's null-value text equals it, or
 * the sync field has a value with that name in the board's projects. For version fields, archived
 * versions do not count. handleValueRename uses this check to rename, archive, or add sprints.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.complex.common.getFields
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query

fun hasUsages(agile: XdAgile, sprintName: String): Boolean {
    return agile.hasProjectsWithNullValue(sprintName) || agile.hasFieldWithName(sprintName)
}

private fun XdAgile.hasFieldWithName(sprintName: String?): Boolean {
    val fields = sprintSyncField!!.getFields(projects, sprintName)
    // Only version field types filter out archived versions.
    return if (sprintSyncField!!.type == multiVersionFieldType || sprintSyncField!!.type == singleVersionFieldType) {
        fields.asQuery<XdProjectVersion>().query { !(it.archived eq true) }.isNotEmpty
    } else {
        fields.isNotEmpty
    }
}

private fun XdAgile.hasProjectsWithNullValue(nullValue: String?): Boolean {
    // These are the project-level instances of the sync field that belong to the board's projects.
    val projectCustomFields = projects.flatMapDistinct { it.fields }.intersect(sprintSyncField!!.instances)
    return projectCustomFields.any { it.nullValueText eq nullValue }
}

/**
 * A null newName does nothing. If oldName is unused, this sprint is archived when newName already
 * exists, otherwise renamed. If oldName is still used, a sprint for newName is added unless it
 * exists or is empty, and this sprint stays.
 */
fun XdSprint.handleValueRename(oldName: String, newName: String?, value: XdField?) {
    if (newName != null) {
        val existingSprint = agile.findSprint(newName)
        if (!hasUsages(agile, oldName)) {
            if (existingSprint != null) {
                archived = true
            } else {
                name = newName
            }
        } else if (existingSprint == null && newName.isNotEmpty()) {
            if (value == null) {
                agile.newSprint(newName)
            } else {
                agile.newSprint(value)
            }
        }
    }
}

/**
 * Creates a sprint named after the value, taking a version's release date as finish.
 */
fun XdAgile.newSprint(value: XdField) {
    newSprint(value.name).also {
        if (value is XdProjectVersion) {
            it.finish = value.releaseDate
        }
    }
}
