/*
 * Registers each agile board as a keyword in the parser's prefix tree, passing "CATEGORY" to the
 * base installer, and turns a matched board into a board-sprint field node. getKey supplies the
 * words of the board's name in the current locale, plus its default-locale name when the current
 * locale differs. After listen registers this installer for agile entity events, requiresUpdate
 * lets only name or disableSprints changes through, and updatedSync shows or hides every sprint of
 * a board whose sprints were toggled. On a locale switch, toLocale removes the old locale's keys
 * and reinstalls all boards.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import javax.annotation.PostConstruct

import jetbrains.charisma.installation.localizationService
import jetbrains.charisma.parser.XdEntityKeywordInstaller
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class BoardSprintKeyWordInstaller : XdEntityKeywordInstaller<XdAgile, BaseFieldNode>("CATEGORY"), ITranslator, IPrefixTreeInstaller {

    @Autowired
    lateinit var sprintFieldType: SprintFieldType

    override fun createFieldValue(entity: XdAgile, matchingStart: Int): BaseFieldNode {
        val field = BoardSprintField(entity)
        // The node's text is the field's first alias, and matchingStart is passed through
        // unchanged.
        return BoardSprintFieldNode(field, field.aliases.first(), matchingStart)
    }

    override fun getKey(entity: XdAgile): Iterable<Pair<String, Int>> {
        // Each pair is a word with its offset in the presentation, counted from 0.
        val words = PrefixTreeInstaller.splitWords(getBoardPresentation(entity.name), 0)
        if (localizationService.isDefaultLocale()) {
            return words
        }
        // The default-locale name is added whole, as one key at offset 0, so a board stays
        // findable by its default name under another locale.
        return words + listOf(getBoardPresentation(entity.name, LocaleUtil.DEFAULT_LOCALE) to 0)
    }

    @PostConstruct
    fun listen() {
        XdAgile.addListener(transientEntityStore, this)
    }

    override fun updatedSync(old: XdAgile, current: XdAgile) {
        super.updatedSync(old, current)
        // Only an actual transition acts: if disableSprints is the same before and after, no
        // sprint is touched.
        if (old.disableSprints && !current.disableSprints) {
            current.sprints.asIterable().forEach { sprint ->
                sprintFieldType.showSprint(sprint)
            }
        } else if (!old.disableSprints && current.disableSprints) {
            current.sprints.asIterable().forEach { sprint ->
                sprintFieldType.hideSprint(sprint)
            }
        }
    }

    fun install() {
        install(XdAgile.all().asIterable())
    }

    override fun requiresUpdate(old: XdAgile, current: XdAgile): Boolean {
        return old.hasChanges(XdAgile::name) || old.hasChanges(XdAgile::disableSprints)
    }

    override fun createParamPredicate(expected: XdAgile): IPredicate<BaseFieldNode> {
        return object : IPredicate<BaseFieldNode> {
            override fun matches(node: BaseFieldNode): Boolean {
                // Matches only nodes built for this exact board, so removing a word shared by
                // several boards drops just this board's entry.
                return node is BoardSprintFieldNode && node.field.agile == expected
            }

        }
    }

    override fun toLocale(fromLocale: Locale, tolocale: Locale) {
        // Switching to the same locale is a no-op, which avoids a full uninstall and reinstall.
        if (fromLocale == tolocale) return
        uninstall(fromLocale)
        install()
    }

    override val ordinal: Int
        get() = 200

    private fun getKeys(agile : XdAgile, locale: Locale): Iterable<Pair<String, Int>> {
        return PrefixTreeInstaller.splitWords(getBoardPresentation(agile.name, locale), 0)
    }

    private fun uninstall(locale: Locale) {
        for (agile in XdAgile.all().asSequence()) {
            var keys = getKeys(agile, locale)
            // Mirrors getKey, which adds default-locale entries whenever the locale is not the
            // default.
            if (!localizationService.isDefaultLocale(locale)) {
                // also remove default locale from tree
                keys += getKeys(agile, LocaleUtil.DEFAULT_LOCALE)
            }
            for (key in keys) {
                remove(treeKey, key.first, createParamPredicate(agile))
            }
        }
    }
}
