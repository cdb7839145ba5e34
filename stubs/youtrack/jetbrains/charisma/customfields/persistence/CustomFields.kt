// Stand-in for the YouTrack tracker: custom field prototypes (the fields of the tracker) and their instances in projects.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A custom field of the tracker; its values live on issues under [id] (see CustomFieldType). */
class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer) {
        fun findByName(name: String): XdCustomFieldPrototype? = all().asSequence().firstOrNull { it.name == name }
    }

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    /** Name of the field's type (see [customFieldTypesManager]). */
    var typeName by xdRequiredStringProp()
    /** A private field is read and changed with the private-field permissions. */
    var isPrivate by xdBooleanProp()
    val instances by xdLink0_N(XdProjectCustomField::prototype)

    /** The name values are kept under on issues. */
    val id: String get() = "cf_" + entity.toIdString()
    val presentation: String get() = localizedName ?: name
    val type: CustomFieldType<*, *> get() = customFieldTypesManager.getType(typeName)

    val readPermission: Permission get() = if (isPrivate) Permission.PRIVATE_READ_ISSUE else Permission.READ_ISSUE
    val writePermission: Permission get() = if (isPrivate) Permission.PRIVATE_UPDATE_ISSUE else Permission.UPDATE_ISSUE

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? = instances.asSequence().firstOrNull { it.project == project }

    /** The issue's value: an Xd entity (bundle element, user), a collection of them (multi-value), or the plain value. */
    fun getValue(issue: XdIssue): Any? = toXd(type.getValue(issue.entity, entity))

    /** The issue's values that are bundle elements. */
    fun getValues(issue: XdIssue): List<XdField> = when (val value = getValue(issue)) {
        null -> emptyList()
        is Collection<*> -> value.filterIsInstance<XdField>()
        else -> listOfNotNull(value as? XdField)
    }

    fun setValue(issue: XdIssue, value: Any?) = type.setValue(issue.entity, entity, fromXd(value))

    fun setValues(issue: XdIssue, values: List<Any>) =
        type.setValue(issue.entity, entity, if (type.isMultiValue) values.map { fromXd(it) } else fromXd(values.firstOrNull()))

    fun addValue(issue: XdIssue, value: XdEntity) = setValues(issue, (currentEntities(issue) + value).distinct())

    fun removeValue(issue: XdIssue, value: XdEntity) = setValues(issue, currentEntities(issue) - value)

    private fun currentEntities(issue: XdIssue): List<XdEntity> = when (val value = getValue(issue)) {
        null -> emptyList()
        is Collection<*> -> value.filterIsInstance<XdEntity>()
        else -> listOfNotNull(value as? XdEntity)
    }
}

private fun toXd(value: Any?): Any? = when (value) {
    is Entity -> value.toXd<XdEntity>()
    is Iterable<*> -> value.map { toXd(it) }
    else -> value
}

private fun fromXd(value: Any?): Any? = when (value) {
    is XdEntity -> value.entity
    is Iterable<*> -> value.map { fromXd(it) }
    else -> value
}

/** A field attached to a project, with its settings there. */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype::instances)
    var project by xdLink1(XdProject)
    var canBeEmpty by xdBooleanProp()
    /** The text shown for an empty value (e.g. "Unscheduled"). */
    var emptyFieldText by xdStringProp()
    var nullValueText by xdStringProp("emptyFieldText")

    /** The bundle values come from; none for simple fields. */
    open val bundle: XdBundle<*>? get() = null

    /** The values a new issue gets. */
    open val defaultValues: List<XdEntity> get() = emptyList()

    /** Whether the current user may do the operation with the field's value in the issue. */
    fun isAccessibleInIssue(operation: Operation, issue: XdIssue, user: Entity = loggedInUser): Boolean =
        issue.isAccessible(operation, user.toXd()) &&
            security.hasPermission(user, if (operation == Operation.READ) prototype.readPermission else prototype.writePermission, project.entity)

    /** Whether the text names a value of the field in this project (a bundle element, a user, a number...). */
    fun canSetValueString(text: String): Boolean = prototype.type.parse(text, entity) != null

    /** The entity (bundle element, user) the text names in this project, null when none. */
    fun createValueFromString(text: String): XdEntity? = (prototype.type.parse(text, entity) as? Entity)?.toXd()

    fun setValueString(issue: XdIssue, text: String) = prototype.type.setValue(issue.entity, prototype.entity, prototype.type.parse(text, entity))

    fun getValueString(issue: XdIssue): String? = prototype.type.getValue(issue.entity, prototype.entity)?.let { value ->
        (if (value is Collection<*>) value.firstOrNull() else value)?.let { prototype.type.getPresentation(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }
    }
}

/** The fields attached to the project. */
val XdProject.fields: XdQuery<XdProjectCustomField>
    get() = XdProjectCustomField.all().asSequence().filter { it.project == this }.map { it.entity }.toList().asQuery(XdProjectCustomField)

fun getProjectCustomField(project: XdProject, prototype: XdCustomFieldPrototype): XdProjectCustomField? = prototype.getProjectCustomField(project)

/** The project fields the user may read (or write, by [access]). */
fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess): XdQuery<XdProjectCustomField> =
    security.getPermittedProjectCustomFields(user.entity, access).map { it.entity }.asQuery(XdProjectCustomField)

/** Gives the empty fields of a new issue that can't be empty their default values. */
fun XdIssue.satisfyConditions() {
    project.fields.asSequence().filter { !it.canBeEmpty && it.prototype.getValue(this).let { v -> v == null || v is Collection<*> && v.isEmpty() } }
        .forEach { field -> field.defaultValues.takeIf { it.isNotEmpty() }?.let { field.prototype.setValues(this, it) } }
}

@JvmName("satisfyConditionsOf")
fun satisfyConditions(issue: XdIssue) = issue.satisfyConditions()
