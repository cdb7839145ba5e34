// Stand-in for the YouTrack tracker's search and commands: the query parser, its parse result and the query tree it evaluates over the stored issues.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.keyword.Keywords
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.parser.searchRequest.ParseError
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import java.util.Locale

/** The parser (bean "parser"): `project: X`, `<field>: <value>, -<value>`, `#<value>`, `-<value>`, `has: <field>, -<field>`,
 *  words (searched in summaries and descriptions), `and`, `or`, parentheses and `sort by: <field> asc|desc`; values and
 *  multi-word names may be written in braces. [projects] are those the values are looked up in (all if empty). */
open class Parser {
    open fun parse(projects: Iterable<Entity>, query: String, ctx: IContext): IParseResult = QueryParser(projects.toList(), query, ctx).parse()
}

interface IParseResult {
    val syntaxErrors: Iterable<ParseError>
    fun getParseErrors(ctx: IContext, user: Entity?): List<ParseError>
    /** The issues matching the query, sorted as it says (unsecured: permissions are the caller's business). */
    fun getIssues(ctx: IContext, user: Entity?): Iterable<Entity>
    fun matchesIssue(issue: Entity, ctx: IContext, user: Entity?): Boolean
}

class SortProperty(val field: IField, val ascending: Boolean)

/** Translates saved queries when the server's language changes (bean "savedSearchTranslator"): the stand-in's
 *  keywords have one language only, so a query reads the same in every locale. */
open class SavedSearchesTranslator {
    open fun translateQuery(query: String, fromLocale: Locale, toLocale: Locale, user: Entity?): String = query
}

object LiteralUtils {
    fun getAnd() = "and"
    fun getInParentheses(query: String) = "($query)"
}

class ParseResult(val root: QueryNode?, val sortProperties: List<SortProperty>, private val errors: List<ParseError>) : IParseResult {
    override val syntaxErrors: Iterable<ParseError> get() = errors

    override fun getParseErrors(ctx: IContext, user: Entity?) = errors

    override fun getIssues(ctx: IContext, user: Entity?): Iterable<Entity> {
        if (errors.isNotEmpty()) return emptyList()
        val all = XdIssue.all().asSequence().filter { it.isReported }.map { it.entity }.toList()
        return sort(root?.filter(all, ctx, user) ?: all, sortProperties, user)
    }

    override fun matchesIssue(issue: Entity, ctx: IContext, user: Entity?) = errors.isEmpty() && root?.matches(issue, ctx, user) ?: true

    /** All the nodes of the query tree. */
    val nodes: List<QueryNode> get() = root?.let { listOf(it) + it.descendants } ?: emptyList()

    companion object {
        fun sort(issues: List<Entity>, properties: List<SortProperty>, user: Entity?): List<Entity> {
            if (properties.isEmpty()) return issues
            val comparator = properties.map { p ->
                Comparator<Entity> { a, b -> compareValues(sortKey(p.field, a, user), sortKey(p.field, b, user)).let { if (p.ascending) it else -it } }
            }.reduce { a, b -> a.then(b) }
            return issues.sortedWith(comparator)
        }

        @Suppress("UNCHECKED_CAST")
        private fun sortKey(field: IField, issue: Entity, user: Entity?): Comparable<Any>? {
            if (field is HostField) return field.sortKey(issue) as Comparable<Any>?
            val value = field.getValues(issue, user ?: loggedInUser, null).firstOrNull() ?: return null
            return (value.fieldValue as? Comparable<Any>) ?: value.name as Comparable<Any>
        }
    }
}

/** A node of a query; [filter] keeps the issues (of those given) it matches, in their order. */
abstract class QueryNode {
    open val children: List<QueryNode> get() = emptyList()
    val descendants: List<QueryNode> get() = children.flatMap { listOf(it) + it.descendants }

    abstract fun matches(issue: Entity, ctx: IContext, me: Entity?): Boolean

    open fun filter(issues: List<Entity>, ctx: IContext, me: Entity?): List<Entity> = issues.filter { matches(it, ctx, me) }

    protected fun restrict(issues: List<Entity>, to: Iterable<Entity>): List<Entity> {
        val ids = to.map { it.id }.toSet()
        return issues.filter { it.id in ids }
    }
}

class AndNode(override val children: List<QueryNode>) : QueryNode() {
    override fun matches(issue: Entity, ctx: IContext, me: Entity?) = children.all { it.matches(issue, ctx, me) }
    override fun filter(issues: List<Entity>, ctx: IContext, me: Entity?) = children.fold(issues) { result, node -> node.filter(result, ctx, me) }
}

class OrNode(override val children: List<QueryNode>) : QueryNode() {
    override fun matches(issue: Entity, ctx: IContext, me: Entity?) = children.any { it.matches(issue, ctx, me) }
    override fun filter(issues: List<Entity>, ctx: IContext, me: Entity?) = restrict(issues, children.flatMap { it.filter(issues, ctx, me) })
}

class NotNode(val child: QueryNode) : QueryNode() {
    override val children get() = listOf(child)
    override fun matches(issue: Entity, ctx: IContext, me: Entity?) = !child.matches(issue, ctx, me)
    override fun filter(issues: List<Entity>, ctx: IContext, me: Entity?): List<Entity> {
        val excluded = child.filter(issues, ctx, me).map { it.id }.toSet()
        return issues.filter { it.id !in excluded }
    }
}

/** `field: value`, or a value alone (`#value`, its field being the value's alone field). */
class FieldValueNode(val field: IField, val fieldValue: IFieldValue<*>, val alone: Boolean) : QueryNode() {
    override fun matches(issue: Entity, ctx: IContext, me: Entity?) = field.matchesIssue(issue, fieldValue, ctx, me)
    override fun filter(issues: List<Entity>, ctx: IContext, me: Entity?) =
        field.filter(fieldValue, ctx, me)?.let { restrict(issues, it) } ?: super.filter(issues, ctx, me)
}

/** `has: field`. */
class HasFieldNode(val field: IField) : QueryNode() {
    override fun matches(issue: Entity, ctx: IContext, me: Entity?) = field.matchesHasField(issue, ctx, me)
    override fun filter(issues: List<Entity>, ctx: IContext, me: Entity?) =
        field.filterHasField(ctx, me)?.let { restrict(issues, it) } ?: super.filter(issues, ctx, me)
}

/** A word of text, searched in summaries and descriptions. */
class TextNode(val text: String) : QueryNode() {
    /**
     * YouTrack itself also searches comments and matches by word with stemming. This stub only
     * finds the text as a case-insensitive substring of the summary or the description.
     */
    override fun matches(issue: Entity, ctx: IContext, me: Entity?): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        return listOfNotNull(xdIssue.summary, xdIssue.description).any { it.contains(text, ignoreCase = true) }
    }
}

private class QueryParser(private val projects: List<Entity>, private val text: String, private val ctx: IContext) {
    private val scanner = Scanner(text)
    private val errors = ArrayList<ParseError>()
    private val sort = ArrayList<SortProperty>()

    fun parse(): ParseResult {
        val root = parseOr()
        if (!scanner.atEnd()) error("Unexpected '${text[scanner.pos]}'", scanner.pos, text.length)
        return ParseResult(root, sort, errors)
    }

    private fun error(message: String, start: Int, end: Int) {
        errors.add(ParseError(message, start, end))
    }

    private fun parseOr(): QueryNode? {
        val items = listOfNotNull(parseAnd()).toMutableList()
        while (scanner.word("or")) parseAnd()?.let { items.add(it) }
        return if (items.size < 2) items.firstOrNull() else OrNode(items)
    }

    private fun parseAnd(): QueryNode? {
        val items = ArrayList<QueryNode>()
        while (!scanner.atEnd() && !scanner.peek(")") && !scanner.peekWord("or")) {
            if (scanner.word("and")) continue
            parseTerm()?.let { items.add(it) }
        }
        return if (items.size < 2) items.firstOrNull() else AndNode(items)
    }

    private fun parseTerm(): QueryNode? {
        val start = scanner.pos
        when {
            scanner.take("(") -> return parseOr().also { if (!scanner.take(")")) error("')' expected", scanner.pos, scanner.pos) }
            scanner.take("sort by:") -> { parseSort(); return null }
            scanner.take("has:") -> return parseList { parseHas() }
            scanner.take("#") -> return parseAlone(false)
            scanner.peek("-") && !scanner.peek("- ") -> { scanner.take("-"); return parseAlone(true) }
        }
        val fieldName = scanner.fieldNameBeforeColon()
        if (fieldName != null) {
            val field = Keywords.findFields(fieldName.first, AliasFlag.FILTER, projects).firstOrNull()?.first
            if (field != null) {
                scanner.pos = fieldName.second
                return parseList { parseValue(field) }
            }
            if (!fieldName.first.contains(' ')) {
                scanner.pos = fieldName.second
                error("Unknown field '${fieldName.first}'", start, scanner.pos)
                parseList { scanner.value<Any>(); null }
                return null
            }
        }
        if (scanner.peek("{")) return TextNode(scanner.value<Any>().first)
        scanner.token()?.let { return TextNode(it) }
        error("Unexpected '${text[scanner.pos]}'", scanner.pos, scanner.pos + 1)
        scanner.pos++
        return null
    }

    private fun parseList(item: () -> QueryNode?): QueryNode? {
        val items = ArrayList<QueryNode>()
        do item()?.let { items.add(it) } while (scanner.take(","))
        return if (items.size < 2) items.firstOrNull() else OrNode(items)
    }

    private fun parseValue(field: IField): QueryNode? {
        val negative = scanner.take("-")
        val start = scanner.pos
        val (name, values) = scanner.value { Keywords.findValues(field, it, ctx, IContext.Activity.SEARCH, projects) }
        if (values.isEmpty()) return null.also { error("Unknown value '$name' of ${field.presentation}", start, scanner.pos) }
        val node = values.map { FieldValueNode(field, it, false) }.let { if (it.size == 1) it[0] else OrNode(it) }
        return if (negative) NotNode(node) else node
    }

    private fun parseAlone(negative: Boolean): QueryNode? {
        val start = scanner.pos
        val (name, values) = scanner.value { Keywords.findAloneValues(it, ctx, projects) }
        if (values.isEmpty()) return null.also { error("Unknown value '$name'", start, scanner.pos) }
        val node = values.map { FieldValueNode(it.aloneField, it, true) }.let { if (it.size == 1) it[0] else OrNode(it) }
        return if (negative) NotNode(node) else node
    }

    private fun parseHas(): QueryNode? {
        val negative = scanner.take("-")
        val start = scanner.pos
        val (name, fields) = scanner.value { name -> Keywords.findFields(name, AliasFlag.HAS, projects).map { it.first } }
        if (fields.isEmpty()) return null.also { error("Unknown field '$name'", start, scanner.pos) }
        return HasFieldNode(fields[0]).let { if (negative) NotNode(it) else it }
    }

    private fun parseSort() {
        do {
            val start = scanner.pos
            val (name, fields) = scanner.value { name -> Keywords.findFields(name, AliasFlag.SORT, projects).map { it.first } }
            if (fields.isEmpty()) error("Unknown field '$name'", start, scanner.pos)
            val ascending = !scanner.word("desc").also { if (!it) scanner.word("asc") }
            fields.firstOrNull()?.let { sort.add(SortProperty(it, ascending)) }
        } while (scanner.take(","))
    }
}

/** Reads the text of a query or command: words, braced names and the longest run of words that names something. */
class Scanner(private val text: String) {
    var pos = 0

    fun atEnd(): Boolean {
        skipSpaces()
        return pos >= text.length
    }

    fun skipSpaces() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }

    fun peek(s: String): Boolean {
        skipSpaces()
        return text.regionMatches(pos, s, 0, s.length, ignoreCase = true)
    }

    fun take(s: String) = peek(s).also { if (it) pos += s.length }

    fun peekWord(w: String) = peek(w) && (pos + w.length == text.length || text[pos + w.length].isWhitespace() || text[pos + w.length] == '(')

    fun word(w: String) = peekWord(w).also { if (it) pos += w.length }

    /** A word: up to a space, a parenthesis or a comma. */
    fun token(): String? {
        skipSpaces()
        val end = (pos until text.length).firstOrNull { text[it].isWhitespace() || text[it] in "()," } ?: text.length
        if (end == pos) return null
        return text.substring(pos, end).also { pos = end }
    }

    /** The name before the next ':' (if the text up to it is a plain name) and the position after the ':'. */
    fun fieldNameBeforeColon(): Pair<String, Int>? {
        skipSpaces()
        if (peek("{")) {
            val close = text.indexOf('}', pos)
            if (close > 0 && text.indexOf(':', close) == close + 1) return text.substring(pos + 1, close).trim() to close + 2
        }
        val colon = text.indexOf(':', pos)
        if (colon <= pos || text.substring(pos, colon).any { it in "(){},#" }) return null
        return text.substring(pos, colon).trim() to colon + 1
    }

    /** The words from here (before a `name:`, `and`, `or`, a comma or a parenthesis), with where each ends. */
    fun words(): List<Pair<String, Int>> {
        val result = ArrayList<Pair<String, Int>>()
        val saved = pos
        while (true) {
            skipSpaces()
            val start = pos
            val word = token() ?: break
            if (word.contains(':') || word.lowercase(Locale.ROOT) in setOf("and", "or") || word.startsWith("#")) { pos = start; break }
            result.add(text.substring(saved, pos).trim() to pos)
        }
        pos = saved
        return result
    }

    /** A name in braces, or the longest run of words that [lookup] finds something for (else one word), with what it found. */
    fun <T> value(lookup: (String) -> List<T> = { emptyList() }): Pair<String, List<T>> {
        skipSpaces()
        if (peek("{")) {
            val close = text.indexOf('}', pos).let { if (it < 0) text.length else it }
            val name = text.substring(pos + 1, close).trim()
            pos = minOf(close + 1, text.length)
            return name to lookup(name)
        }
        val runs = words()
        for ((name, end) in runs.asReversed()) {
            val found = lookup(name)
            if (found.isNotEmpty()) return (name to found).also { pos = end }
        }
        val word = runs.firstOrNull()?.also { pos = it.second }?.first ?: token() ?: ""
        return word to emptyList()
    }
}
