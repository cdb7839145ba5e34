// Stand-in for the YouTrack tracker's search and commands: the keyword trees (field names and values) and their installers.
package jetbrains.charisma.keyword

import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import org.springframework.context.ApplicationContext
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** The tree of field nodes ([BaseFieldNode]) by field name. */
const val CATEGORY = "CATEGORY"

val prefixTrees: PrefixTrees get() = ServiceLocator.getBean("prefixTrees") as PrefixTrees

/**
 * The keyword trees (bean "prefixTrees"). On first use the [IPrefixTreeCreator] beans make the trees and the
 * [IPrefixTreeInstaller] beans fill them from the store, as the tracker does at start; from then on the
 * installers keep them up to date through the entity listeners they registered in their @PostConstruct hooks.
 */
class PrefixTrees(private val context: ApplicationContext) : IPrefixTrees {
    private val trees = ConcurrentHashMap<String, WildcardPrefixCollection>()
    @Volatile
    private var state = 0 // 0: not installed, 1: installing, 2: installed

    override fun putTree(key: String, tree: WildcardPrefixCollection, location: TreeKeyLocation, suggestLocation: TreeKeyLocation, comparator: Comparator<Any>) {
        trees[key] = tree
    }

    val treeKeys: Set<String>
        get() {
            if (state != 2) install()
            return trees.keys
        }

    override fun getTree(key: String): WildcardPrefixCollection? {
        if (state != 2) install()
        return trees[key]
    }

    /** Runs in the transaction of the first search or command. */
    @Synchronized
    private fun install() {
        if (state != 0) return // installed meanwhile, or an installer of this thread reads a tree
        state = 1
        try {
            trees[CATEGORY] = WildcardPrefixCollection(PrefixTree())
            context.getBeansOfType(IPrefixTreeCreator::class.java).values.sortedBy { it.ordinal }.forEach { it.addPrefixTreeTo(this) }
            // the installers' install() is no member of IPrefixTreeInstaller (some declare it without `override`)
            context.getBeansOfType(IPrefixTreeInstaller::class.java).values.sortedBy { it.ordinal }.forEach { it.javaClass.getMethod("install").invoke(it) }
            state = 2
        } catch (e: Throwable) {
            state = 0
            throw e
        }
    }
}

/** Puts one localized value (e.g. "Current sprint") into a tree: in the given locale and, hidden from suggestions, in the default one. */
abstract class LocalizedValueInstaller<T, V : IFieldValue<*>>(val treeKey: String) {
    private val installed = HashMap<Locale, List<Pair<String, V>>>()

    abstract val key: String

    abstract fun createValue(locale: Locale, shouldSuggest: Boolean): V

    fun getValueName(locale: Locale): String = localizer.getMsgInLocale(key, locale)

    fun install() = install(localizer.serverLocale)

    fun install(locale: Locale) {
        val tree = prefixTrees.getTree(treeKey) ?: return
        val entries = listOf(getValueName(locale) to createValue(locale, true)) +
            if (locale != LocaleUtil.DEFAULT_LOCALE) listOf(getValueName(LocaleUtil.DEFAULT_LOCALE) to createValue(LocaleUtil.DEFAULT_LOCALE, false)) else emptyList()
        entries.forEach { (name, value) -> tree.put(name, value) }
        installed[locale] = entries
    }

    fun uninstall(locale: Locale) {
        val tree = prefixTrees.getTree(treeKey) ?: return
        installed.remove(locale)?.forEach { (name, value) -> tree.remove(name, IPredicate<Any> { it === value }) }
    }
}
