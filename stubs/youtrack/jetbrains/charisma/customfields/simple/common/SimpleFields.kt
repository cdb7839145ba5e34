// Stand-in for the YouTrack tracker: simple custom field types (values kept as a property of the issue).
package jetbrains.charisma.customfields.simple.common

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime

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

/** A date (type "date"): kept as noon UTC of its day, so that it is that day in every time zone; read from "2026-12-01" or milliseconds. */
fun parseDate(text: String): Long? = text.toLongOrNull() ?: runCatching { LocalDate.parse(text).toDateTime(LocalTime(12, 0), DateTimeZone.UTC).millis }.getOrNull()

/** A moment (type "date and time"): read from "2026-12-01T10:30" (in the server's time zone) or milliseconds. */
fun parseDateTime(text: String): Long? = text.toLongOrNull() ?: runCatching { DateTime.parse(text).millis }.getOrNull()
