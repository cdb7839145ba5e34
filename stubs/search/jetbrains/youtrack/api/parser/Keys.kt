// Stand-in for the YouTrack tracker's search and commands: field aliases, where they apply, and the prefix trees of keywords.
package jetbrains.youtrack.api.parser

import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection

/** Where a field's name may be used. */
enum class AliasFlag {
    PRESENTATION, FILTER, COMMAND, HAS, SORT;

    companion object {
        @JvmStatic
        fun toMask(vararg flags: AliasFlag): Int = flags.fold(0) { mask, flag -> mask or (1 shl flag.ordinal) }
    }
}

/** A name of a field, usable where [mask] (of [AliasFlag]s) says. */
class FieldAlias(val ordinal: Int, val name: String, val mask: Int) {
    fun allows(flag: AliasFlag) = mask and AliasFlag.toMask(flag) != 0

    companion object {
        @JvmField
        val ALL = AliasFlag.toMask(*AliasFlag.values())
    }
}

/** How dates are grouped when a field's values are listed per issue. */
enum class DateGrouping { DAY, WEEK, MONTH }

/** A completion of a query or command. */
class Suggestion(val option: String, val description: String?, val completionStart: Int, val completionEnd: Int)

enum class TreeKeyLocation { NORMAL, MINOR }

/** The named keyword trees: "CATEGORY" holds the field nodes, others hold field values. */
interface IPrefixTrees {
    fun putTree(key: String, tree: WildcardPrefixCollection, location: TreeKeyLocation, suggestLocation: TreeKeyLocation, comparator: Comparator<Any>)
    fun getTree(key: String): WildcardPrefixCollection?
}

/** A bean that adds keyword trees, in order of [ordinal]. */
interface IPrefixTreeCreator {
    val ordinal: Int
    fun addPrefixTreeTo(trees: IPrefixTrees)
}

/** A bean that fills keyword trees through its public `install()`, in order of [ordinal]. */
interface IPrefixTreeInstaller {
    val ordinal: Int
}
