/*
 * Registers the SPRINT prefix tree and supplies the comparator that orders its values. The tree
 * wraps a plain `PrefixTree` in a `WildcardPrefixCollection` and is stored under MINOR and NORMAL
 * key locations. The comparator ranks values by kind first and by name second.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Comparator

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation

import org.springframework.stereotype.Service

@Service
open class SprintPrefixTreeCreator() : IPrefixTreeCreator {
  override val ordinal: Int
    get() = 120

  override fun addPrefixTreeTo(trees: IPrefixTrees) {
    trees.putTree(SPRINT, WildcardPrefixCollection(jetbrains.mps.parser.runtime.prefixTree.PrefixTree()), TreeKeyLocation.MINOR, TreeKeyLocation.NORMAL, createComparator())
  }

  // Orders default sprint values first, then current sprint values, then concrete sprints
  fun createComparator() = object: Comparator<Any> {
    override fun compare(p0: Any?, p1: Any?): Int {
      // Only identical references return 0 here; distinct values go on to the kind checks.
      if (p0 === p1) {
        return 0
      }
      // For example, a `SprintFieldValue` "A" against a `DefaultSprintFieldValue` "Z" gives 1, so
      // the default comes first whatever the names are.
      if (p0 is SprintFieldValue) {
        if (p1 is SprintFieldValue) {
          return compareByName(p0, p1)
        } else if (p1 is DefaultSprintFieldValue || p1 is CurrentSprintFieldValue) {
          return 1
        }
      } else if (p0 is DefaultSprintFieldValue) {
        if (p1 is SprintFieldValue || p1 is CurrentSprintFieldValue) {
          return -1;
        } else if (p1 is DefaultSprintFieldValue) {
          return compareByName(p0, p1)
        }
      } else if (p0 is CurrentSprintFieldValue) {
        if (p1 is SprintFieldValue) {
          return -1
        } else if (p1 is DefaultSprintFieldValue) {
          return 1
        } else if (p1 is CurrentSprintFieldValue) {
          return compareByName(p0, p1)
        }
      }
      // Any pair not handled above, such as an unknown type, falls back to comparing `toString`
      // texts; a null side compares as "null".
      return p0.toString().compareTo(p1.toString())
    }

    private fun compareByName(p0: BaseFieldValue<*>, p1: BaseFieldValue<*>): Int {
      // The comparison is case-insensitive and by characters, so "sprint 10" sorts before "Sprint
      // 2".
      return p0.name.compareTo(p1.name, true)
    }
  }

  companion object {
    /**
     * The same key names the tree here, in `SprintFieldType` and in `SprintsInstaller`.
     */
    val SPRINT = "SPRINT"
  }
}
