// Stand-in for the YouTrack tracker: the legacy views of field prototypes, project fields and bundles, the field type registry and job beans.
package jetbrains.charisma.persistence.customfields

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** The legacy view of custom field prototypes ("AbstractCustomFieldPrototype"). */
abstract class AbstractCustomFieldPrototypeImpl : BasePersistentClassImpl() {
    fun getId(prototype: Entity): String = prototype.toXd<XdCustomFieldPrototype>().id

    fun getNamePresentation(prototype: Entity): String = prototype.toXd<XdCustomFieldPrototype>().presentation

    fun getType(prototype: Entity): CustomFieldType<*, *> = prototype.toXd<XdCustomFieldPrototype>().type

    fun getWriteOperation(prototype: Entity): Operation = prototype.toXd<XdCustomFieldPrototype>().writePermission.operation

    fun getValueRenderer(projectField: Entity?, prototype: Entity): FieldValueRenderer = getType(prototype).valueRenderer

    fun getValue(issue: Entity, prototype: Entity): Any? = getType(prototype).getValue(issue, prototype)

    /** The issue's values of the field (none, one, or several for multi-value types). */
    fun getValues(issue: Entity, prototype: Entity): List<Any> = when (val value = getValue(issue, prototype)) {
        null -> emptyList()
        is Collection<*> -> value.filterNotNull()
        else -> listOf(value)
    }
}

/** The legacy view of custom field prototypes ("CustomFieldPrototype"). */
open class CustomFieldPrototypeImpl : AbstractCustomFieldPrototypeImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("CustomFieldPrototype", this)

    fun getProjectCustomField(project: Entity, prototype: Entity): Entity? =
        prototype.toXd<XdCustomFieldPrototype>().getProjectCustomField(project.toXd())?.entity

    companion object {
        @JvmStatic
        fun findPrototype(name: String): Entity? = XdCustomFieldPrototype.findByName(name)?.entity
    }
}

/** The legacy view of project fields ("ProjectCustomField"). */
open class ProjectCustomFieldImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("ProjectCustomField", this)

    fun getBundle(projectField: Entity): Entity? = projectField.toXd<XdProjectCustomField>().bundle?.entity

    fun getDefaultValues(projectField: Entity): List<Any> = projectField.toXd<XdProjectCustomField>().defaultValues.map { it.entity }

    fun getSingleValueRenderer(projectField: Entity): FieldValueRenderer = projectField.toXd<XdProjectCustomField>().prototype.type.valueRenderer

    fun isReadAccessible(user: Entity, projectField: Entity): Boolean = projectField.toXd<XdProjectCustomField>().let {
        security.hasPermission(user, it.prototype.readPermission, it.project.entity)
    }
}

/** The legacy view of bundles ("Bundle"). */
open class BundleImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("Bundle", this)

    fun findElementByName(name: String, bundle: Entity): Entity? = bundle.toXd<XdBundle<*>>().findElement(name)?.entity

    /** The names of the bundle's values as they are shown. */
    fun getValuePresentations(bundle: Entity): List<String> = bundle.toXd<XdBundle<*>>().let { xd ->
        when (xd) {
            is XdFieldBundle<*> -> xd.sorted.map { it.presentation }
            is XdUsersBundle -> xd.allUsers.entityIterable.map { it.toXd<XdUser>().login }
            else -> emptyList()
        }
    }

    fun isEditable(user: Entity, bundle: Entity): Boolean = bundle.toXd<XdBundle<*>>().isAccessible(Operation.UPDATE, user.toXd())
}

/** The field types by name (bean "customFieldTypesManager"): every CustomFieldType bean of the context. */
open class CustomFieldTypesManager(types: List<CustomFieldType<*, *>>) {
    private val byName = types.associateBy { it.name }

    fun getType(typeName: String): CustomFieldType<*, *> = byName[typeName] ?: throw IllegalArgumentException("Unknown custom field type $typeName")

    fun getTypeName(type: CustomFieldType<*, *>): String = type.name
}

val customFieldTypesManager: CustomFieldTypesManager get() = ServiceLocator.getBean("customFieldTypesManager") as CustomFieldTypesManager

val userActionJobContainer: UserActionJobContainer get() = ServiceLocator.getBean("userActionJobContainer") as UserActionJobContainer

/** Runs queued jobs one after another on a thread of its own (bean "userActionJobProcessor"). */
open class UserActionJobProcessor {
    private val executor = java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "user-action-processor").apply { isDaemon = true } }

    fun queue(job: Job) = executor.execute { job.execute() }
}

val userActionJobProcessor: UserActionJobProcessor get() = ServiceLocator.getBean("userActionJobProcessor") as UserActionJobProcessor

/** Told when a field is replaced by another one in some projects. */
abstract class CustomFieldMultiProjectReplaceHandler {
    abstract fun handleReplace(from: Entity, to: Entity, projects: Iterable<@JvmSuppressWildcards Entity>)
}
