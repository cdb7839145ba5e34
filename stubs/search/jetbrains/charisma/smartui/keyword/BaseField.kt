// Stand-in for the YouTrack tracker's search and commands: the base of search fields, and preset commands.
@file:Suppress("INAPPLICABLE_JVM_NAME")

package jetbrains.charisma.smartui.keyword

import jetbrains.charisma.keyword.CATEGORY
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

/** A field with the defaults of the hooks; `matchesIssue`, `getAliases` and `getPresentation` are left to each field. */
abstract class BaseField : IField {
    /** Subclasses override either the property or the function (both occur); callers use the property. */
    @get:JvmName("isMultivalueProperty")
    open val isMultivalue: Boolean get() = isMultivalue()
    @JvmName("isMultivalueFunction")
    open fun isMultivalue(): Boolean = false

    override fun getOrdinal(): Int = 0
    override fun getTreeKeys(): Iterable<String> = emptyList()
    override fun getCustomFieldPrototype(): Entity? = null
    override fun isPrototyped(): Boolean = customFieldPrototype != null
    override fun getValueRenderer(): FieldValueRenderer? = null
    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? = null
    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean = true
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> = emptyList()
    override fun filterHasField(context: IContext, me: Entity?): Iterable<Entity>? = null
    override fun matchesHasField(issue: Entity, context: IContext, me: Entity?): Boolean = false
    override fun addHasField(issue: Entity, pos: Boolean): Boolean = false
    override fun matchesCommandType(commandType: PredefinedCommandType?): Boolean = commandType == null || isMultivalue
    override fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = null
    override fun getRemoveValueCommandExecutorFactory(context: IContext?): ICommandExecutorFactory? = null

    override fun toString() = presentation

    companion object {
        /** The fields of the field nodes in the "CATEGORY" keyword tree that [predicate] accepts. */
        fun findCategoryFields(predicate: (BaseFieldNode) -> Boolean): Iterable<IField> = categoryNodes(null, predicate)

        /** The field named [name] whose node [predicate] accepts. */
        fun findCategoryField(name: String, predicate: (BaseFieldNode) -> Boolean): IField? = categoryNodes(name, predicate).firstOrNull()

        private fun categoryNodes(name: String?, predicate: (BaseFieldNode) -> Boolean): List<IField> {
            val tree = prefixTrees.getTree(CATEGORY) ?: return emptyList()
            return (if (name == null) tree.getByPrefix("") else tree.get(name))
                .filterIsInstance<BaseFieldNode>().filter(predicate).map { it.field }.distinct()
        }
    }
}

/** Makes the one executor it was given. */
class PresetCommandExecutorFactory(private val executor: ICommandExecutor) : ICommandExecutorFactory {
    override fun canCreateExecutor(predicate: ICommandParserPredicate) = true
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext) = executor
}
