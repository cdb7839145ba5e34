// Stand-in for the YouTrack tracker's search and commands: services over parse results (used values, sorting, issues), query building and satisfying.
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.commands.CommandService
import jetbrains.charisma.smartui.parser.search.FieldValueNode
import jetbrains.charisma.smartui.parser.search.HasFieldNode
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.NotNode
import jetbrains.charisma.smartui.parser.search.ParseResult
import jetbrains.charisma.smartui.parser.search.QueryBuilder
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.parser.search.TextNode
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** What a query uses: its fields with their values, alone values, `has:` fields and text. */
object UsedValuesUtil {
    private fun nodes(parseResult: IParseResult) = (parseResult as ParseResult).nodes

    fun getFieldValues(parseResult: IParseResult): Map<IField?, List<FieldValueNode>> = nodes(parseResult).filterIsInstance<FieldValueNode>().groupBy { it.field }

    fun getAloneFieldValues(parseResult: IParseResult): List<IFieldValue<*>> = nodes(parseResult).filterIsInstance<FieldValueNode>().filter { it.alone }.map { it.fieldValue }

    fun getHasFields(parseResult: IParseResult): List<IField> = nodes(parseResult).filterIsInstance<HasFieldNode>().map { it.field }

    fun hasTextSearch(parseResult: IParseResult) = nodes(parseResult).any { it is TextNode }
}

val usedValuesUtil get() = UsedValuesUtil

object ParseResultUtil {
    /** The `sort by:` of the query, else [defaults]; [reverse] turns each direction round. */
    fun getSortProperties(parseResult: IParseResult?, defaults: Iterable<SortProperty>?, reverse: Boolean): List<SortProperty> =
        ((parseResult as ParseResult?)?.sortProperties?.takeIf { it.isNotEmpty() } ?: defaults?.toList() ?: emptyList())
            .map { if (reverse) SortProperty(it.field, !it.ascending) else it }

    fun sort(issues: Iterable<Entity>?, sortProperties: Iterable<SortProperty>, context: IContext?): Iterable<Entity> =
        Iterable { ParseResult.sort(issues?.toList() ?: emptyList(), sortProperties.toList(), null).iterator() }
}

val parseResultUtil get() = ParseResultUtil

/** Gives the issues of a parse result. */
class RequestBuilder(private val parseResult: IParseResult, private val context: IContext) {
    fun issues(): Iterable<Entity> = parseResult.getIssues(context, null)
}

object RequestBuilderFactory {
    fun newRequestBuilder(parseResult: IParseResult, context: IContext) = RequestBuilder(parseResult, context)
}

val requestBuilderFactory get() = RequestBuilderFactory

object IssueQuerySatisfier {
    /**
     * Changes [issue] so that it matches [query] where that is plain: each `field: value` (or alone value) of the
     * query's top level `and` is set as a command, each `has: field` through the field.
     */
    fun makeIssueSatisfyQuery(issue: Entity, query: String, projects: Iterable<Entity>) {
        val context = Context(listOf(issue))
        val parseResult = parser.parse(projects, query, context) as ParseResult
        if (parseResult.syntaxErrors.any() || parseResult.matchesIssue(issue, context, null)) return
        val root = parseResult.root ?: return
        for (node in if (root is jetbrains.charisma.smartui.parser.search.AndNode) root.children else listOf(root)) {
            if (node.matches(issue, context, null)) continue
            when (node) {
                is FieldValueNode -> CommandService.executorFor(node.field, node.fieldValue, null, context)?.execute(issue)
                is HasFieldNode -> node.field.addHasField(issue, true)
                is NotNode -> (node.child as? HasFieldNode)?.field?.addHasField(issue, false)
            }
        }
    }
}

val issueQuerySatisfier get() = IssueQuerySatisfier

/** Builds query text: clauses of one field are joined into one `field: a, b`. */
open class QueryBuilderImpl : QueryBuilder {
    private val clauses = LinkedHashMap<String, MutableList<String>>()
    private val others = ArrayList<String>()

    private fun quote(text: String) = if (text.any { it.isWhitespace() || it in "(){},:#-" }) "{$text}" else text

    private fun add(field: String, value: String): QueryBuilder = apply { clauses.getOrPut(quote(field)) { ArrayList() }.add(value) }

    override fun appendBy(user: Entity) = add("by", quote(user.toXd<XdUser>().login))
    override fun appendVoter(user: Entity) = add("voter", quote(user.toXd<XdUser>().login))
    override fun appendProject(project: Entity) = add("project", quote(project.toXd<XdProject>().shortName))
    override fun appendTag(tag: Entity) = add("tag", quote(tag.getProperty("name").toString()))
    override fun appendIssueFolder(folder: Entity) = add("saved search", quote(folder.toXd<XdSavedQuery>().name))
    override fun appendPositiveHas(field: IField) = appendPositiveHas(field.presentation)
    override fun appendNegativeHas(field: IField) = appendNegativeHas(field.presentation)
    override fun appendLinks(issue: Entity) = add("links", issue.toXd<XdIssue>().idReadable)
    override fun appendPositiveAloneValue(value: String) = apply { others.add("#" + quote(value)) }
    override fun appendNegativeAloneValue(value: String) = apply { others.add("-" + quote(value)) }
    override fun append(field: IField, value: String) = add(field.presentation, quote(value))
    override fun appendPositive(field: String, value: String) = add(field, quote(value))
    override fun appendNegative(field: String, value: String) = add(field, "-" + quote(value))
    override fun appendPositiveHas(field: String) = add("has", quote(field))
    override fun appendNegativeHas(field: String) = add("has", "-" + quote(field))

    override fun toQuery(): String {
        val fields = clauses.filterKeys { it != "has" }.map { (field, values) -> "$field: ${values.joinToString(", ")}" }
        return (fields + others + listOfNotNull(clauses["has"]?.let { "has: ${it.joinToString(", ")}" })).joinToString(" ")
    }
}

object QueryBuilderProvider {
    fun createBuilder(): QueryBuilder = QueryBuilderImpl()
}

val queryBuilderProvider get() = QueryBuilderProvider
