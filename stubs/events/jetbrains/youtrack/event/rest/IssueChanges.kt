// Stand-in for the YouTrack tracker's events: an issue's history as the categories show it (GET /rest/issue/{id}/changes).
package jetbrains.youtrack.event.rest

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.rollback.EventMultiplier
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.findReadable
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

/** One event of the history as its category shows it. */
class IssueChange(val id: String, val timestamp: Long?, val author: String?, val category: String, val field: String?,
                  val presentation: String, val html: String?, val change: Change?, val compat: CompatibleField?)

/** Splits the stored events with the [EventMultiplier]s and shows them through the [EventCategory]s (beans). */
@Component("issueChanges")
class IssueChanges {
    @Autowired(required = false)
    private var categories: List<EventCategory> = emptyList()

    @Autowired(required = false)
    private var multipliers: List<EventMultiplier> = emptyList()

    /** The marshallers of the categories by category id; the start puts the plug-in's in (SPRINT: SprintEventMarshaller). */
    val marshallers = ConcurrentHashMap<String, AbstractEventMarshaller>()

    /** The visible events of [issue] that a category matches, oldest first: the stored event, its category and the event as the reader sees it. */
    fun events(issue: Entity): List<Triple<Entity, EventCategory, Event>> = EventMethods.getAbstractPersistentEventsDirect(issue).flatMap { pEvent ->
        val events = multipliers.firstOrNull { it.matchedMember == pEvent.getProperty("memberName") }?.multiply(pEvent)
            ?: listOf(NonPropertyEvent(pEvent))
        events.mapNotNull { e ->
            val category = categories.firstOrNull { it.getEntityType() == issue.type && it.match(e) } ?: return@mapNotNull null
            category.createProxyEvent(e).takeIf { it.isVisible }?.let { Triple(pEvent, category, it) }
        }
    }

    fun list(issue: Entity): List<IssueChange> = events(issue).map { (pEvent, category, proxy) ->
        val marshaller = marshallers[category.getId()]
        IssueChange(pEvent.toIdString(), pEvent.getProperty("timestamp") as Long?, pEvent.getLink("author")?.getProperty("login") as String?,
            category.getId(), category.getField(proxy)?.presentation, category.createAdapter(proxy).getPresentation(),
            (category as? RendererProvidingCategory)?.renderer?.render(proxy), marshaller?.marshall(proxy), marshaller?.marshallCompat(proxy))
    }
}

/** The history of an issue the user can read, by its readable id (served under /rest). */
@Path("issue/{issue}/changes")
class IssueChangesResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("issue") id: String): List<IssueChange> = transientEntityStore.transactional {
        val issue = XdIssue.findReadable(id)
        (ServiceLocator.getBean("issueChanges") as IssueChanges).list(issue.entity)
    }
}
