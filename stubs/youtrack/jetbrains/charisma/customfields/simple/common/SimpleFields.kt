// Stand-in for the YouTrack tracker: simple custom field types (values kept as a property of the issue).
package jetbrains.charisma.customfields.simple.common

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.toXd

/** A type whose value is a plain value kept in the issue's property named by the prototype id; [parser] reads it from text. */
open class SimpleFieldType<V : Comparable<V>>(name: String, private val parser: (String) -> V?) : CustomFieldType<V, V>(name) {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(issue: Entity, prototype: Entity): V? = issue.getProperty(prototype.toXd<XdCustomFieldPrototype>().id) as V?

    override fun setValue(issue: Entity, prototype: Entity, value: Any?) {
        PrimitiveAssociationSemantics.set(issue, prototype.toXd<XdCustomFieldPrototype>().id, value)
    }

    override fun parse(text: String, projectField: Entity): Any? = parser(text.trim())
}

val integerFieldType: SimpleFieldType<Int> get() = ServiceLocator.getBean("integerFieldType") as SimpleFieldType<Int>

val floatFieldType: SimpleFieldType<Float> get() = ServiceLocator.getBean("floatFieldType") as SimpleFieldType<Float>
