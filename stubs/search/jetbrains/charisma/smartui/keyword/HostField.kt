// Stand-in for the YouTrack tracker's search and commands: the tracker's own fields (project, custom fields, dates...).
package jetbrains.charisma.smartui.keyword

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

/** A field of the tracker: it finds its values by name itself (they are in no keyword tree). */
abstract class HostField(private val name: () -> String, private val mask: Int = FieldAlias.ALL) : BaseField() {
    constructor(name: String, mask: Int = FieldAlias.ALL) : this({ name }, mask)

    override fun getPresentation() = name()

    override fun getAliases(): Iterable<FieldAlias> = listOf(FieldAlias(0, name(), mask))

    /** The values named [name] (any case) in [projects] (in all if empty). */
    open fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> = emptyList()

    /** What issues are sorted by. */
    open fun sortKey(issue: Entity): Comparable<*>? = null

    /** The command that sets (adds, removes) [value]; null if the field can't be changed by commands. */
    open fun createExecutor(value: IFieldValue<*>?, type: PredefinedCommandType?): ICommandExecutor? = null

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean = false
}

/** A value of a tracker's field; written alone it filters by that field. */
open class HostFieldValue<T>(value: T, name: String, private val field: IField) : BaseFieldValue<T>(value, name, field.presentation, 0) {
    override fun getAloneField(): IField = field
}

/** A command of a tracker's field. */
class HostCommandExecutor(override val field: IField, override val presentation: String, private val action: (Entity) -> Unit) : ICommandExecutor {
    override fun execute(issue: Entity) = action(issue)
}
