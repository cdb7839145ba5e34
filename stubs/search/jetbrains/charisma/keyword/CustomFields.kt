// Stand-in for the YouTrack tracker's search and commands: custom fields as search fields (bean "categorizedFieldService").
package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.simple.date.ParserDateField
import jetbrains.charisma.smartui.commands.CommandException
import jetbrains.charisma.smartui.keyword.HostCommandExecutor
import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.keyword.HostFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

val categorizedFieldService: CategorizedFieldService get() = ServiceLocator.getBean("categorizedFieldService") as CategorizedFieldService

class CategorizedFieldService {
    private val dateTypes get() = listOf("dateFieldType", "dateTimeFieldType").mapNotNull { runCatching { ServiceLocator.getBean(it) }.getOrNull() }

    /** The search fields of all custom fields. */
    val fields: List<HostField> get() = XdCustomFieldPrototype.all().asSequence().map { field(it) }.toList()

    fun findCategorizedField(prototype: Entity): IField? = field(prototype.toXd())

    private fun field(prototype: XdCustomFieldPrototype): HostField =
        if (prototype.type in dateTypes) CustomDateField(prototype) else CustomFilterField(prototype)
}

/** `<field>: <value>` of a custom field: values are those of the field in the projects; commands set, add or remove them. */
class CustomFilterField(val prototype: XdCustomFieldPrototype) : HostField({ prototype.presentation }) {
    override fun getCustomFieldPrototype(): Entity = prototype.entity
    override fun getValueRenderer(): FieldValueRenderer = prototype.type.valueRenderer
    override fun isMultivalue() = prototype.type.isMultiValue

    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> =
        prototype.instances.asSequence().filter { projects.isEmpty() || it.project.entity in projects }
            .mapNotNull { it.createValueFromString(name) ?: it.prototype.type.parse(name, it.entity) }.distinct().map { HostFieldValue(it, name, this) }.toList()

    private fun current(issue: Entity): List<Any> = when (val value = prototype.getValue(issue.toXd())) {
        null -> emptyList()
        is Collection<*> -> value.filterNotNull()
        else -> listOf(value)
    }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?) = value?.fieldValue in current(issue)

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity?) = current(issue).isNotEmpty()

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
        current(issue).map { HostFieldValue(it, name(it), this) }

    override fun sortKey(issue: Entity): Comparable<*>? = when (val value = current(issue).firstOrNull()) {
        is XdField -> value.ordinal
        is XdUser -> value.login
        else -> value as? Comparable<*>
    }

    /** `has: -field` is satisfied by clearing the field; `has: field` can't pick a value. */
    override fun addHasField(issue: Entity, pos: Boolean): Boolean {
        if (pos) return false
        prototype.setValue(issue.toXd(), null)
        return true
    }

    override fun createExecutor(value: IFieldValue<*>?, type: PredefinedCommandType?): ICommandExecutor? {
        if (value == null && type != PredefinedCommandType.remove) return null
        val text = listOfNotNull(type?.name, presentation, value?.name).joinToString(" ")
        return HostCommandExecutor(this, text) { entity ->
            val issue = entity.toXd<XdIssue>()
            val projectField = prototype.getProjectCustomField(issue.project) ?: throw CommandException("$presentation is not a field of ${issue.project.shortName}")
            if (!projectField.isAccessibleInIssue(Operation.UPDATE, issue)) throw CommandException("No permission to change $presentation of ${issue.idReadable}")
            // the value is looked up again in the issue's project (each project may have its own bundle)
            // a simple value (a number, a period) is set from its text
            if (value != null && value.fieldValue !is XdEntity) return@HostCommandExecutor projectField.setValueString(issue, value.name)
            val newValue = value?.let { projectField.createValueFromString(it.name) ?: throw CommandException("${it.name} is no value of $presentation in ${issue.project.shortName}") }
            when {
                newValue == null -> prototype.setValue(issue, null)
                type == PredefinedCommandType.add -> prototype.addValue(issue, newValue)
                type == PredefinedCommandType.remove -> prototype.removeValue(issue, newValue)
                else -> prototype.setValue(issue, newValue)
            }
        }
    }

    private fun name(value: Any) = when (value) {
        is XdField -> value.name
        is XdUser -> value.login
        is XdProject -> value.shortName
        else -> value.toString()
    }

    override fun equals(other: Any?) = other is CustomFilterField && other.prototype == prototype
    override fun hashCode() = prototype.hashCode()
}

/** A custom field of a date type. */
class CustomDateField(val prototype: XdCustomFieldPrototype) : ParserDateField({ prototype.presentation }, { prototype.getValue(it) as Long? }) {
    override fun getCustomFieldPrototype(): Entity = prototype.entity
    override fun equals(other: Any?) = other is CustomDateField && other.prototype == prototype
    override fun hashCode() = prototype.hashCode()
}

/** The custom fields, stored in a link to their prototype. */
class CustomFilterFieldAware : FilterFieldAware {
    override fun getTypeWildCard() = "custom"
    override fun find(id: String) = id.findEntityById()?.takeIf { it.type == XdCustomFieldPrototype.entityType }?.let { categorizedFieldService.findCategorizedField(it) }
    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> =
        if (getTypeWildCard() in types) categorizedFieldService.fields else emptyList()
    override fun getFilterField(entity: Entity, linkName: String) =
        AssociationSemantics.getToOne(entity, linkName)?.takeIf { it.type == XdCustomFieldPrototype.entityType }?.let { categorizedFieldService.findCategorizedField(it) }
    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        DirectedAssociationSemantics.setToOne(entity, linkName, field?.customFieldPrototype)
    }
    override fun matches(field: IField) = field.isPrototyped
    override fun wrap(field: IField) = FilterField(field)
}
