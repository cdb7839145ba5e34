// Stand-in for the YouTrack tracker's search and commands: finding fields and values by name for queries and commands.
package jetbrains.charisma.keyword

import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.ReadableFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

object Keywords {
    /** The tracker's fields: predefined and custom. */
    val hostFields: List<HostField> get() = predefinedFieldService.fields.filterIsInstance<HostField>() + categorizedFieldService.fields

    /** The fields named [name] whose name may be used where [flag] says, with the node they were found by (none for the tracker's fields). */
    fun findFields(name: String, flag: AliasFlag, projects: Collection<Entity>): List<Pair<IField, BaseFieldNode?>> {
        val host = hostFields.filter { f -> f.aliases.any { it.allows(flag) && it.name.equals(name, ignoreCase = true) } }.map { it to null }
        val nodes = prefixTrees.getTree(CATEGORY)?.get(name).orEmpty().filterIsInstance<BaseFieldNode>()
            .filter { it.matchingStart == 0 && it.alias.allows(flag) && (flag == AliasFlag.COMMAND || (it as? ReadableFieldNode)?.isReadAccessibleInProjects(projects) != false) }
        return host + nodes.map { it.field to it }
    }

    /** The values of [field] named [name] that it accepts (in a search: that may be searched for). */
    fun findValues(field: IField, name: String, ctx: IContext, activity: IContext.Activity, projects: Collection<Entity>): List<IFieldValue<*>> {
        val host = (field as? HostField)?.findValues(name, projects).orEmpty()
        val inTrees = field.treeKeys.flatMap { prefixTrees.getTree(it)?.get(name).orEmpty() }.filterIsInstance<IFieldValue<*>>().filter { it.matchingStart == 0 }
        return (host + inTrees).filter { field.acceptsFieldValue(ctx, activity, projects, it) }
    }

    /** The values named [name] that may be written alone in a search (`#name`). */
    fun findAloneValues(name: String, ctx: IContext, projects: Collection<Entity>): List<IFieldValue<*>> {
        val host = hostFields.flatMap { it.findValues(name, projects) }
        val inTrees = prefixTrees.treeKeys.filter { it != CATEGORY }.flatMap { prefixTrees.getTree(it)?.get(name).orEmpty() }
            .filterIsInstance<IFieldValue<*>>().filter { it.matchingStart == 0 }
        return (host + inTrees).filter {
            it.aloneField?.acceptsFieldValue(ctx, IContext.Activity.SEARCH, projects, it) == true
        }
    }
}
