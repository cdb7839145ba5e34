// Stand-in for the YouTrack tracker's search and commands: field nodes (a field under one of its names in the "CATEGORY" keyword tree).
package jetbrains.charisma.smartui.parser.filterCreator

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.Suggestion

open class BaseFieldNode(open val field: IField, val alias: FieldAlias, val matchingStart: Int) {
    open fun getSuggestionDescription(): String = field.presentation

    open fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? =
        Suggestion(alias.name, description ?: getSuggestionDescription(), completionStart, completionEnd)
}

/** A field node that may be searched by only where [isReadAccessibleInProjects]. */
interface ReadableFieldNode {
    fun isReadAccessibleInProjects(contextProjects: Iterable<Entity>?): Boolean
}

/** A field node that may be changed by commands only where [isWriteAccessibleInProjects]. */
interface WriteableFieldNode {
    fun isWriteAccessibleInProjects(context: IContext): Boolean
}

object FieldValueUtil {
    /** The value of class [clazz] for [value] kept under [name] in the keyword tree [treeKey]. */
    @JvmStatic
    fun <V : IFieldValue<*>> findKeyWord(trees: jetbrains.youtrack.api.parser.IPrefixTrees, clazz: Class<V>, name: String, treeKey: String, value: Any?): V? =
        trees.getTree(treeKey)?.get(name)?.filterIsInstance(clazz)?.firstOrNull { it.fieldValue == value }
}
