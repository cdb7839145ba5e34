// Stand-in for the YouTrack tracker's search and commands: a bean that fills one keyword tree.
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection

/** Fills the tree [treeKey] in [install] (called once the trees are made, see `PrefixTrees`). */
abstract class PrefixTreeInstaller<T, V>(val treeKey: String) {
    open fun install() {}

    protected val tree: WildcardPrefixCollection? get() = prefixTrees.getTree(treeKey)

    companion object {
        /** The keys of [text] for completion: the text from each word on, with where that starts (offset by [start]). */
        fun splitWords(text: String, start: Int): List<Pair<String, Int>> =
            Regex("\\S+").findAll(text).map { text.substring(it.range.first) to start + it.range.first }.toList()
    }
}
