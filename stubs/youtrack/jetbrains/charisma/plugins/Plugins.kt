// Stand-in for the YouTrack tracker: custom field types and the extension points plug-ins implement.
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer

/**
 * A type of custom field ([name] is what prototypes store as their "typeName"). An issue keeps its value of a field
 * under the field prototype's id: as a property for simple types, as links for entity types.
 * [V] is the type of one value, [R] that of what [getValue] gives (V itself, or a collection for multi-value types).
 */
abstract class CustomFieldType<V, R>(val name: String) {
    open val isMultiValue: Boolean get() = false

    /** The issue's value of the field [prototype]: null when empty. */
    abstract fun getValue(issue: Entity, prototype: Entity): R?

    /** Sets the issue's value of the field: one value, a collection of them (multi-value types) or null to clear it. */
    abstract fun setValue(issue: Entity, prototype: Entity, value: Any?)

    /** Presentation of one value. */
    open fun getPresentation(value: Any?, level: DetalizationLevel): String = value?.toString() ?: ""

    val valueRenderer: FieldValueRenderer get() = FieldValueRenderer { value, level -> getPresentation(value, level) }

    /** The value one text stands for (a bundle element, a user, a number...), null when there is none. */
    abstract fun parse(text: String, projectField: Entity): Any?

    /** The issues of [issues] whose value of the field is [value] (has it, for multi-value types); null: the empty ones. */
    fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: Any?): List<Entity> = issues.filter { issue ->
        val current = getValue(issue, prototype)
        when {
            value == null -> current == null || current is Collection<*> && current.isEmpty()
            current is Collection<*> -> value in current
            else -> current == value
        }
    }

    override fun toString() = name
}

/** An issue a plug-in sees through an adapter (e.g. in notifications). */
interface IIssueAdapter {
    fun getAdaptedIssue(): Entity
}

/** Tells where an issue is on agile boards (bean "issueBoardsProvider", implemented by the plug-in). */
interface IssueBoardsProvider {
    class SprintLink(val url: String, val text: String)

    fun getSprintLinks(issue: Entity): Collection<SprintLink>
    fun getIssueSprints(issue: Entity): List<Entity>
    fun getBoardCommandPrefix(): String
}

/** Told when a user is deleted (its things going to [successor]) or merged into another. */
interface UserMergeHandler {
    fun userDeleted(deleted: Entity, successor: Entity)
    fun userMerged(from: Entity, into: Entity)
    fun priority(): Int?
}
