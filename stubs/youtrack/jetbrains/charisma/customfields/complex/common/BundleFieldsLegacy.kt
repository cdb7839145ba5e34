// Stand-in for the YouTrack tracker: the legacy views of field bundles, bundle elements, bundle project fields and field values.
package jetbrains.charisma.customfields.complex.common

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.toXd

open class FieldBundleImpl : BundleImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("FieldBundle", this)

    /** The elements by ordinal. */
    fun getSorted(bundle: Entity): List<Entity> = bundle.toXd<XdFieldBundle<*>>().sorted.map { it.entity }

    /** A new element of the bundle, after its last one. */
    fun createElement(name: String, bundle: Entity): Entity = bundle.toXd<XdFieldBundle<*>>().createElement(name).entity
}

open class FieldImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("Field", this)

    fun getPresentation(field: Entity): String = field.toXd<XdField>().presentation
}

open class BundleProjectCustomFieldImpl : ProjectCustomFieldImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("BundleProjectCustomField", this)
}

/** Base of the legacy views of field values (an element name standing for the elements of that name in some projects). */
abstract class FieldValueImpl : BasePersistentClassImpl() {
    protected open fun _constructor(name: String, entityType: String): Entity =
        _constructor(entityType).also { it.setProperty("name", name) }

    /** The field prototype the value belongs to. */
    abstract fun getCustomField(entity: Entity): Entity

    /** The projects whose bundles the value stands for. */
    protected abstract fun getProjects(entity: Entity): Iterable<Entity>

    /** The element of the value's name the issue can take in its project. */
    fun getValueForIssue(issue: Entity, value: Entity): Entity? = value.toXd<XdFieldValue>().getValueForIssue(issue.toXd())?.entity
}
