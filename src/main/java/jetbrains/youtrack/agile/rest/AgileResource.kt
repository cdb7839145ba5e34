/*
 * Serves agile boards as a REST collection under "agiles", backed by the transient entity store
 * and filtered by the root security filter. Guests are refused in the update-access check. A
 * create request either adapts the posted entity directly or, when a template name is given,
 * builds the board through that template's builder. Each board element gets a resource that routes
 * named sub-paths to issue and backlog resources and passes other paths to the default lookup.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.gap.resource.get
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.common.persistence.AgileAccessSettings
import jetbrains.youtrack.agile.common.persistence.AgileImpl
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.templates.AgileTemplates
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

@Path("agiles")
class AgileResource : XodusRootEntitySequenceResource(transientEntityStore,
        arrayOf(AgileImpl::class.java to Agile::class.java), filter = rootSecurityFilter) {
    /**
     * Injected per request by JAX-RS; doCreate reads the template name from it.
     */
    @Context
    private lateinit var args: UriInfo

    override fun assertUpdateAccess() {
        val current = loggedInUser
        // The guest check is asked of the user's persistent class, passing the user itself.
        if ((current.asPersistentClass() as UserImpl).isGuest(current)) {
            throw ForbiddenException(Localization.guestCantUseAgile())
        }
    }

    /**
     * An empty template name takes the same path as a missing one, so "template=" creates a plain
     * board from the posted entity.
     */
    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        val templateName: String? = args["template"]
        if (templateName.isNullOrEmpty()) {
            val clazz = getBaseType().java
            val value = (entity as POJO).adapt(clazz) as DatabaseEntity
            val actualClazz = value.sourceClazz()
            // The adapted entity may be of a subclass of the base type; any class outside that
            // hierarchy gets a 400 response.
            if (!clazz.isAssignableFrom(actualClazz)) {
                throw BadRequestException(Localization.cantCreateEntityOfType(actualClazz, clazz))
            }
            val result = create(actualClazz)
            result.updateFrom(value)
            return result
        }
        // Names are matched exactly, and the first match wins if two templates share a name; no
        // match gives a 400 response.
        val templateBuilder = AgileTemplates.templates.firstOrNull {
            it.name == templateName
        } ?: throw BadRequestException(Localization.noTemplateWithName(templateName))

        // When projects are posted, the board is built from the request's own settings; otherwise
        // the template supplies everything, scoped to the user's related projects.
        return if (entity.provides(Agile::projects)) {
            // the request carries the board settings explicitly
            entity as Agile

            // Visibility permission is checked only when the request sets project-based or group
            // visibility.
            if (entity.visibleForProjectBased || entity.visibleFor != null) {
                Agile.assertVisibilityAllowed()
            }

            // The name is required here: a null name makes the !! throw.
            var builder = AgileBoardBuilder()
                    .withName(entity.name!!)
                    .withProjects(entity.projects.map { ((it as DatabaseEntity).find() as Project).entity.toXd<XdProject>() })
                    .withCreator(loggedInUser.toXd<XdUser>())
                    .withVisibleFor(getAccessSettings(entity.visibleForProjectBased, entity.visibleFor))
                    .withUpdatableBy(getAccessSettings(entity.updateableByProjectBased, entity.updateableBy))

            // The backlog is touched only when the request carries it, so a sent but null backlog
            // passes null to withBacklog.
            if (entity.provides(Agile::backlog)) {
                val backlog = entity.backlog?.find()?.entity?.toXd<XdSavedQuery>()
                builder = builder.withBacklog(backlog)
            }

            // The template is applied after the request's settings have been set on the builder.
            builder = templateBuilder.apply(builder)
            val agile = builder.build()
            XodusDatabase.wrap(Agile::class.java, agile.entity)
        } else {
            val builder = templateBuilder.getAgileBuilder(getProjectsForNewAgile())
            val agile = builder.build()
            XodusDatabase.wrap(Agile::class.java, agile.entity)
        }
    }

    /**
     * Project-based access takes precedence, and the group is then ignored; a null group passes
     * null to the group-based settings.
     */
    private fun getAccessSettings(isProjectBased: Boolean, group: UserGroup?): AgileAccessSettings {
        return if (isProjectBased) {
            AgileAccessSettings.createProjectBased()
        } else {
            AgileAccessSettings.createGroupBased(group?.find()?.entity)
        }
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {
            /**
             * Loading the element runs inside a read-write transaction.
             */
            @ReadWriteTransactional
            override fun getEntity(): Entity = super.getEntity()

            override fun doGetSubResource(path: String): Any {
                // Only "issuesGetter", "backlogIssueTree" and "backlogSubscription" are handled
                // here.
                return if (path == "issuesGetter") {
                    AgileIssuesGetterResource(element as Agile)
                } else if (path == "backlogIssueTree") {
                    element as Agile
                    // A board without a backlog gets an empty backlog resource, otherwise the
                    // flatBacklog flag picks a tree or a flat view.
                    if (element.backlog == null) {
                        return NullBacklogResource()
                    } else if (!element.flatBacklog) {
                        AgileBacklogTreeResource(element)
                    } else {
                        FlatBacklogResource(element)
                    }
                } else if (path == "backlogSubscription") {
                    AgileBacklogSubscriptionResource(element as Agile)
                } else {
                    // Any other path falls back to the interface's default sub-resource lookup.
                    super<DelegateBasedSubResourceGetter>.doGetSubResource(path)
                }
            }
        }
    }

    /**
     * Takes the projects from the logged-in user's profile, used when a template board is created
     * without explicit projects.
     */
    private fun getProjectsForNewAgile(): List<XdProject> {
        val profile = loggedInUser.toXd<XdUser>().profile

        return profile.relatedProjects
    }
}
