// Stand-in for the YouTrack tracker's REST framework: the backlog issue tree and the user's draft issues as resources.
package jetbrains.charisma.persistent.issue

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.OrderedIssuesProvider
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.parent
import jetbrains.youtrack.persistent.subtasks
import kotlinx.dnq.toXd
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass

/** An issue of a backlog tree: [matches] tells whether it matches the query (else it is there for its subtasks). */
open class IssueNode(@JvmField var issue: Entity? = null, matches: Boolean = true) : jetbrains.gap.resource.Entity() {
    /** The node's issue as REST writes it (the plug-in reads the stored entity, [issue]). */
    @JvmName("getIssue")
    fun issueAsGap(): Issue? = issue?.asIssue

    var id: String = issue?.toIdString() ?: ""
    var matches: Boolean = matches
    var children: List<IssueNode> = emptyList()
}

class HierarchyResult(val nodes: ArrayList<IssueNode>, val iterable: Iterable<Entity?>)

object HierarchyNode {
    /**
     * The issues [provider] gives as nodes: flat when [parentLink] is null, else as trees of subtasks under the
     * topmost issues (an issue that doesn't match is shown when a subtask of it does).
     */
    fun buildHierarchy(provider: OrderedIssuesProvider<Entity>, user: Entity, context: Context, parentLink: String?): HierarchyResult {
        val iterable = provider.getIssues(user, context, true)
        val issues = iterable.filterNotNull()
        if (parentLink == null) return HierarchyResult(issues.mapTo(ArrayList()) { IssueNode(it) }, iterable)
        val matching = issues.toSet()
        val roots = LinkedHashSet<XdIssue>()
        issues.forEach { roots.add(generateSequence(it.toXd<XdIssue>()) { i -> i.parent }.last()) }
        fun node(issue: XdIssue): IssueNode = IssueNode(issue.entity, issue.entity in matching).also { n ->
            n.children = issue.subtasks.filter { s -> s.entity in matching || s.subtasks.isNotEmpty() }.map { node(it) }.filter { it.matches || it.children.isNotEmpty() }
        }
        return HierarchyResult(roots.mapTo(ArrayList()) { node(it) }, iterable)
    }
}

/** Loads the issues of a saved query (a backlog) as a tree. */
open class IssueTreeLoader(val savedQuery: SavedQuery) {
    open fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity?>) {}

    open fun buildHierarchy(provider: OrderedIssuesProvider<Entity>, user: Entity, context: Context): HierarchyResult =
            HierarchyNode.buildHierarchy(provider, user, context, "parent")

    /** The tree of the saved query's issues that also match [query]. */
    fun getIssuesTree(query: String?): Iterable<IssueNode> {
        val result = buildHierarchy(getOrderProvider(savedQuery.entity, query.orEmpty()), loggedInUser, Context())
        onHierarchyBuilt(result.nodes, result.iterable)
        return result.nodes
    }

    /** The subtasks of [issue] the reader may see, as nodes. */
    fun getSubTree(issue: Issue): Iterable<IssueNode> =
            permissions.apply(loggedInUser, issue.xdEntity.subtasks.map { it.entity }).map { IssueNode(it) }

    companion object {
        /**
         * The issues of [savedQuery] that also match [query], in the order its query sorts them; like a query of the
         * store, the iterable is evaluated anew each time it is iterated (a backlog subscription keeps it).
         */
        fun getOrderProvider(savedQuery: Entity, query: String): OrderedIssuesProvider<Entity> = object : OrderedIssuesProvider<Entity> {
            override fun getIssues(user: Entity, context: Context, secured: Boolean): Iterable<Entity?> {
                val own = PrimitiveAssociationSemantics.get(savedQuery, "query", null) as String?
                val text = listOfNotNull(own?.takeIf { it.isNotBlank() }, query.takeIf { it.isNotBlank() }).joinToString(" and ") { "($it)" }
                val parsed = parser.parse(emptyList(), text, context)
                parsed.syntaxErrors.toList().takeIf { it.isNotEmpty() && query.isNotBlank() }?.let { throw javax.ws.rs.BadRequestException(it.joinToString("; ")) }
                return Iterable {
                    val issues = parsed.getIssues(context, user)
                    (if (secured) permissions.apply(user, issues) else issues).iterator()
                }
            }
        }
    }
}

/** The reader's draft issues: GET them, POST a new one, `{id}` one of them. */
open class IssuesDraftResource : Resource<DatabaseEntity> {
    private val drafts get() = DraftsProvider(loggedInUser)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): List<Issue> = drafts.orderedDrafts.map { it.asIssue }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: jetbrains.gap.resource.Entity): jetbrains.gap.resource.Entity {
        val value = body.adapt(Issue::class.java) as Issue
        val project = value.project?.findSecured()?.entity ?: drafts.userFolderProject
                ?: throw javax.ws.rs.BadRequestException("Project required")
        return drafts.getNewDraft(project).asIssue.also { it.updateFrom(value) }
    }

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any =
            getElementResource(drafts.orderedDrafts.firstOrNull { it.toIdString() == id }?.asIssue ?: throw NotFoundException())

    open fun getElementResource(element: DatabaseEntity): Any = IssueDraftElementResource(element, this)
}

/** One draft: GET, POST changes, DELETE. */
open class IssueDraftElementResource(val element: DatabaseEntity, val resource: IssuesDraftResource) :
        EntityUpdater<DatabaseEntity>, EntityRemover<DatabaseEntity> {
    override val baseType: KClass<out DatabaseEntity> get() = element::class

    override fun doGet(): DatabaseEntity? = element

    override fun getEntity(): jetbrains.gap.resource.Entity = super.getEntity()

    override fun doApply(entity: DatabaseEntity): DatabaseEntity {
        element.updateFrom(entity)
        return element
    }

    override fun doDelete(): DatabaseEntity? {
        element.delete()
        return null
    }
}
