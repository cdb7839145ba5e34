/*
 * Picks the custom field prototypes an agile board may offer for columns, issue-based swimlanes
 * and estimation. It limits them to the given projects and to what the current user may read. Each
 * public function first selects candidate prototypes, either by stored type name, by bundle type
 * or by the estimation check. It then hands them to filterFieldsForProjects, which keeps only
 * prototypes behind permitted fields of those projects and wraps them as CustomField.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

private const val PROTOTYPE_TYPE = "CustomFieldPrototype"

fun getAvailableColumnFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<CustomField> {
    // The or-node matches prototypes whose stored type name is that of the single enum or the
    // single state type, so the database does this filtering.
    val fields = XdCustomFieldPrototype.query(
            or(
                    getTypeFilteringNode(singleEnumFieldType),
                    getTypeFilteringNode(singleStateFieldType)
            )
    )
    return filterFieldsForProjects(fields.asIterable(), projects, currentUser)
}

fun getAvailableIssueBasedSwimlanesFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<CustomField> {
    // The bundle check runs in memory on the already wrapped and permitted fields.
    return filterFieldsForProjects(XdCustomFieldPrototype.all().asIterable(), projects, currentUser)
            .filter { it.customFieldType is BundleCustomFieldType<*> }
}

fun getAvailableEstimationFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<CustomField> {
    // The estimation check runs in memory on every prototype entity before any project or
    // permission filtering.
    val estimation = XdCustomFieldPrototype.all()
            .asIterable()
            .filter { AgileImpl.isEstimationField(it.entity) }
    return filterFieldsForProjects(estimation, projects, currentUser)
}

private fun getTypeFilteringNode(type: CustomFieldType<*, *>): PropertyEqual {
    // Matching depends on the name the types manager registers for the type being equal to the
    // stored string.
    return PropertyEqual("typeName", customFieldTypesManager.getTypeName(type))
}

/**
 * Keeps only the prototypes that are attached to one of the given projects
 * and readable by the current user, wrapped as [CustomField].
 */
private fun filterFieldsForProjects(fields: Iterable<XdCustomFieldPrototype>,
                                    projects: Iterable<XdProject>,
                                    currentUser: XdUser): Iterable<CustomField> {

    // A field attached to two projects appears twice here; intersect returns a set, so the
    // duplicate is dropped.
    val projectFields = projects.flatMap { it.fields.asIterable() }
    val permittedProjectFields = getPermittedProjectCustomFields(currentUser, Security.CustomFieldsAccess.UNSORTED_READ)
    val permittedFilteredProjectFields = projectFields.intersect(permittedProjectFields.asIterable())
    // A prototype survives if at least one permitted field of the given projects uses it, so an
    // empty project list yields an empty result.
    return fields.intersect(permittedFilteredProjectFields.map { it.prototype }).map {
        XodusDatabase.wrap(CustomField::class.java, it.entity)
    }
}
