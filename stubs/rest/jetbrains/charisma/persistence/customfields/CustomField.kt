// Stand-in for the YouTrack tracker's REST framework: custom fields, project fields and field styles as gap entities; field usages.
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A custom field (its prototype). */
open class CustomField : XdDatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype get() = entity.toXd()

    var name by string()

    val presentation: String get() = xdEntity.presentation

    val localizedName: String? get() = xdEntity.localizedName

    val mpsClass: AbstractCustomFieldPrototypeImpl
        get() = DnqUtils.getPersistentClassInstance(entity, "CustomFieldPrototype") as AbstractCustomFieldPrototypeImpl

    val customFieldType: CustomFieldType<*, *> get() = xdEntity.type

    /** The link of an issue to its values of this field. */
    val associationId: String get() = xdEntity.id

    val instances: List<ProjectCustomField>
        get() = xdEntity.instances.asSequence().map { XodusDatabase.wrap(ProjectCustomField::class.java, it.entity) }.toList()
}

/** A custom field in one project. */
open class ProjectCustomField : XdDatabaseEntity() {
    override val xdEntity: XdProjectCustomField get() = entity.toXd()

    var emptyFieldText by string()

    val project: Project get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)

    fun canUpdate(user: User): Boolean = xdEntity.project.isAccessible(Operation.UPDATE, user.xdEntity)
}

/** A color of the palette, by its index. */
class FieldStyle(index: Int = 0) : DelegateProvider<FieldStyle>() {
    override val id: String = index.toString()
}

/** Something that uses a custom field (shown before the field is changed or deleted). */
open class CustomFieldUsage(open val customField: CustomField? = null) : jetbrains.gap.resource.Entity() {
    open fun canAccess(): Boolean = true
}

interface CustomFieldUsagesAnalyzer {
    fun getUsages(field: CustomField): Collection<CustomFieldUsage>
}
