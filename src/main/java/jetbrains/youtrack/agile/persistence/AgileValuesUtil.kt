/*
 * Extension functions on XdAgile that answer board-level questions about fields: whether a bundle
 * value can be edited, which bundles a field uses across the board's projects, where the user may
 * create issues, and which values a field may take. isValueEditable builds on getAllFieldBundles,
 * and the IField overload of getPossibleValues passes custom fields on to the prototype overload.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdUser
import kotlin.sequences.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * Returns false when the field is null, has no prototype, or is not bundle-typed. Only bundles
 * that contain an element called name must allow UPDATE, so if no bundle contains it, all() on the
 * empty list gives true.
 */
fun XdAgile.isValueEditable(field: IField?, name: String): Boolean {
    val prototype = field?.getCustomFieldPrototype()?.toXd<XdCustomFieldPrototype>()
    val type = prototype?.type as? BundleCustomFieldType
    return prototype != null && type != null && getAllFieldBundles(prototype)
        .filter { it.findElement(name) != null }
        .all { bundle -> bundle.isAccessible(Operation.UPDATE) }
}

/**
 * Yields one bundle per board project that has this field attached and skips the others; projects
 * sharing a bundle yield it more than once.
 */
fun XdAgile.getAllFieldBundles(prototype: XdCustomFieldPrototype): Iterable<XdBundle<*>> = projects.asSequence()
    .mapNotNull { project -> prototype.getProjectCustomField(project)?.bundle }
    .asIterable()

/**
 * The default user is resolved from the logged-in user on each call.
 */
fun XdAgile.getProjectsForIssueCreation(user: XdUser = loggedInUser.toXd()) =
    this.projects.asIterable().filter { user.hasPermissionInProject(Permission.CREATE_ISSUE, it) }

fun XdAgile.getPossibleValues(field: XdCustomFieldPrototype, user: XdUser? = null): Iterable<String> =
    AgileImpl.getPossibleValues(this.projects.entityIterable, field.entity, user?.entity)


// Instant fields have no possible values; other non-project fields take them from their prototype.
fun XdAgile.getPossibleValues(field: IField, user: XdUser? = null): Iterable<String> {
    // The else branch uses !!, so a field with no custom field prototype throws here.
    return when {
        // Lists the short names of every board project, with no check on the user.
        field == predefinedFieldProject ->
            this.projects.asIterable().map { it.shortName }
        predefinedFieldService.getInstantFields().contains(field) ->
            mutableListOf<String>()
        else ->
            getPossibleValues(field.getCustomFieldPrototype()!!.toXd<XdCustomFieldPrototype>(), user)
    }
}
