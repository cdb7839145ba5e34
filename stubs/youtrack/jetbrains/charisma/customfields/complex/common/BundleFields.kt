// Stand-in for the YouTrack tracker: custom field types whose values are bundle elements, project fields with a bundle, and field values by name.
package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.addToManyLink
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** A type whose values are entities ([V] their Xd class), kept as links of the issue named by the prototype id. */
abstract class EntityFieldType<V : XdEntity>(name: String, private val multiValue: Boolean) : CustomFieldType<V, Any>(name) {
    override val isMultiValue: Boolean get() = multiValue

    override fun getValue(issue: Entity, prototype: Entity): Any? {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        return if (multiValue) AssociationSemantics.getToMany(issue, id).toList().takeIf { it.isNotEmpty() } else AssociationSemantics.getToOne(issue, id)
    }

    override fun setValue(issue: Entity, prototype: Entity, value: Any?) {
        val id = prototype.toXd<XdCustomFieldPrototype>().id
        val values = when (value) {
            null -> emptyList()
            is Iterable<*> -> value.filterIsInstance<Entity>()
            else -> listOf(value as Entity)
        }
        if (!multiValue) return DirectedAssociationSemantics.setToOne(issue, id, values.firstOrNull())
        val old = AssociationSemantics.getToMany(issue, id).toList()
        (old - values.toSet()).forEach { DirectedAssociationSemantics.removeToMany(issue, id, it) }
        (values - old.toSet()).forEach { addToManyLink(issue, id, it) }
    }
}

/** A type whose values are the elements of a field bundle (enum values, states, versions). */
open class BundleCustomFieldType<E : XdField>(name: String, multiValue: Boolean) : EntityFieldType<E>(name, multiValue) {
    override fun getPresentation(value: Any?, level: DetalizationLevel): String = when (value) {
        is Entity -> value.toXd<XdField>().let { if (level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) it.name else it.presentation }
        else -> super.getPresentation(value, level)
    }

    override fun parse(text: String, projectField: Entity): Any? = projectField.toXd<XdProjectCustomField>().bundle?.findElement(text)?.entity
}

open class SingleBundleFieldType<E : XdField>(name: String) : BundleCustomFieldType<E>(name, false)

/** A project field whose values come from a field bundle. */
open class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", LegacyStoreContainer)

    override var bundle: XdFieldBundle<*> by xdLink1(XdFieldBundle)
    val defaultValuesLink by xdLink0_N(XdField, "defaultValues")

    override val defaultValues: List<XdEntity> get() = defaultValuesLink.asSequence().toList()
}

/** A value of a field given by name, standing for the elements of that name in the bundles of some projects. */
abstract class XdFieldValue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldValue>("FieldValue", LegacyStoreContainer)

    var name by xdRequiredStringProp()

    abstract val customField: XdCustomFieldPrototype
    abstract val projects: XdQuery<XdProject>

    /** The elements of this name in the projects' bundles of the field. */
    val fields: XdQuery<XdField> get() = getFields(customField, projects, name)

    /** Whether the current user may change the value: it needs to update every project of the value. */
    fun isUpdateAccessible(): Boolean =
            projects.asSequence().all { security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, it.entity) }

    /** The value as shown: the presentation of its first element, else its name. */
    val presentation: String get() = fields.asSequence().firstOrNull()?.presentation ?: name

    /** The element of this name the issue can take in its project. */
    fun getValueForIssue(issue: XdIssue): XdField? = customField.getProjectCustomField(issue.project)?.bundle?.findElement(name) as XdField?
}

/** Matches the issues whose value of the field is an element of this name. */
fun XdFieldValue.getIssueFilteringNode(): NodeBase = LinksEqualDecorator(customField.id, PropertyEqual("name", name), XdField.entityType)

/** The elements named [name] in the bundles the field has in the projects. */
fun getFields(prototype: XdCustomFieldPrototype, projects: XdQuery<XdProject>, name: String?): XdQuery<XdField> =
    projects.asSequence().mapNotNull { prototype.getProjectCustomField(it)?.bundle as? XdFieldBundle<*> }.distinct()
        .flatMap { bundle -> bundle.children.asSequence().filter { it.name == name } }
        .map { it.entity }.toList().asQuery(XdField)

/** Told when a field prototype is replaced by another one everywhere. */
interface CustomFieldPrototypeReplaceListener {
    fun replace(from: Entity, to: Entity)
}

object SingleToMultipleConverterCheckers {
    /** Throws when the field can't be turned from single- to multi-value. */
    interface AssertChecker {
        fun assertCanConvert(prototype: Entity)
    }
}
