/*
 * Serves admin REST endpoints under /admin/agile for listing, reading, updating and creating agile
 * boards, and for reading one sprint of a board, with each handler running in a transaction. Reads
 * check view or sprint-read permission per entity. Writes first resolve the requested projects
 * through getProjects, which validates the ids and checks that the current user may create agiles
 * for them. Update and create then apply the same AgileRestUtil steps (columns, time field,
 * colors, swimlanes, backlog) and flush the transient session before responding.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartadmin.rest.ProjectRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.DefaultAgileTemplate;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.url.UrlUtil;

@Path("/admin/agile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional()
public class AdminAgileResource implements Resource {
  public AdminAgileResource() {
  }

  /**
   * Returns list of agiles accessible for current user
   */
  @GET()
  public List<ProjectAgileSettings> get() {
    // Keeps only agiles the current user can view on the new board; the rest are left out without
    // any error.
    Iterable<Entity> agiles = Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AgileImpl) DnqUtils.getPersistentClassInstance(it,"Agile")).canViewAgileOnNewBoard(it);
      }
    });
    // Copies the filtered sequence into a new ArrayList, wrapping each agile in a
    // ProjectAgileSettings view.
    return ListSequence.fromListWithValues(new ArrayList<ProjectAgileSettings>(), Sequence.fromIterable(agiles).<ProjectAgileSettings>select(new ISelector<Entity, ProjectAgileSettings>() {
      public ProjectAgileSettings select(Entity it) {
        return new ProjectAgileSettings(it);
      }
    }));
  }

  /**
   * Returns settings of specified agile
   */
  @GET()
  @Path("/{agile}")
  public ProjectAgileSettings get_Agile(@Transformer("agileById") @PathParam("agile") final Entity agile) {
    // Unlike the list endpoint, a single agile the user cannot view is rejected with a forbidden
    // error rather than hidden.
    if (!(((AgileImpl) DnqUtils.getPersistentClassInstance(agile,"Agile")).canViewAgileOnNewBoard(agile))) {
      throw new ForbiddenException("Agile is not accessible.");
    }
    return new ProjectAgileSettings(agile);
  }

  /**
   * Sets settings to specified agile
   */
  @PUT()
  @Path("/{agile}")
  public Response put_Agile(@Transformer("agileById") @PathParam("agile") final Entity agile, ProjectAgileSettings settings) {
    // Updating requires the settings-update permission, not just view permission.
    if (!(((AgileImpl) DnqUtils.getPersistentClassInstance(agile,"Agile")).canUpdateAgileSettings(agile))) {
      throw new ForbiddenException("Agile is not accessible.");
    }
    Iterable<Entity> projects = getProjects(settings);
    // Null means the request named no projects, so existing project links stay; a non-null list,
    // even an empty one, clears all links and then adds each listed project.
    if (projects != null) {
      DirectedAssociationSemantics.<Entity>clearToMany(agile, "projects");
      Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity item) {
          DirectedAssociationSemantics.<Entity>createToMany(agile, "projects", item);
        }
      });
    }
    // A null name leaves the current name unchanged, so a request can update only some settings.
    if (settings.getName() != null) {
      PrimitiveAssociationSemantics.set(agile, "name", settings.getName(), String.class);
    }
    // The same five processing steps follow creation in post; a new setting must be handled in
    // both places.
    AgileRestUtil.processColumnSettings(settings.getColumnSettings(), agile);
    AgileRestUtil.processTimeField(settings.getTimeField(), agile);
    AgileRestUtil.processColorField(settings.getColorConfig(), settings.getProjectsColors(), agile);
    AgileRestUtil.processSwimlaneSettings(settings.getSwimlaneSettings(), agile);
    AgileRestUtil.processBacklog(settings.getBacklog(), agile);
    // Flushes pending changes so they are written before the 200 response is built.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Creates new agile
   */
  @POST()
  public Response post(ProjectAgileSettings settings) {
    // Null when the settings list no projects; that null is passed on to createAgile unchanged.
    Iterable<Entity> projects = getProjects(settings);
    final Entity agile = ((DefaultAgileTemplate) ServiceLocator.getBean("defaultAgileTemplate")).createAgile(settings.getName(), projects, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    AgileRestUtil.processColumnSettings(settings.getColumnSettings(), agile);
    AgileRestUtil.processTimeField(settings.getTimeField(), agile);
    AgileRestUtil.processColorField(settings.getColorConfig(), settings.getProjectsColors(), agile);
    AgileRestUtil.processSwimlaneSettings(settings.getSwimlaneSettings(), agile);
    AgileRestUtil.processBacklog(settings.getBacklog(), agile);
    DnqUtils.getCurrentTransientSession().flush();
    // Answers 201 Created with a Location of the rest path admin/agile/{new agile id} and no query
    // parameters.
    return Response.created(UrlUtil.getRestPathUri(new String[]{"admin", "agile"}).addPathElements(new String[]{agile.getId().toString()}).addQueryParameters(new QueryParameter[0]).toURI()).build();
  }

  /**
   * Return sprints data
   */
  @GET()
  @Path("/{agile}/sprint/{sprint}")
  public Sprint get_AgileSprintSprint(@Transformer("agileById") @PathParam("agile") final Entity agile, @Transformer("sprintById") @PathParam("sprint") final Entity sprint) {
    // Access is decided only from the sprint entity and the current user's READ permission on it.
    if (!(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint,"Sprint")).isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), Operation.READ, sprint))) {
      throw new ForbiddenException("Sprint is not accessible");
    }
    return new Sprint(sprint);
  }

  // Turns the project references in the settings into project entities, or returns null when the
  // settings carry no project list at all.
  private Iterable<Entity> getProjects(ProjectAgileSettings settings) {
    if (settings.getProject() == null) {
      return null;
    }
    Iterable<Entity> permittedProjects = UserExt.canCreateAgileForProjects(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    List<Entity> projects = ListSequence.fromList(new ArrayList<Entity>());
    for (ProjectRef projectRef : ListSequence.fromList(settings.getProject())) {
      String projectId = projectRef.getId();
      Entity project = ProjectImpl.findProject(projectId);
      // One unknown id fails the whole request as a bad request, before any permission is checked.
      if (EntityOperations.equals(project, null)) {
        throw new BadRequestException("There is no project with id [" + projectId + "]");
      }
      ListSequence.fromList(projects).addElement(project);
    }
    // can't create agile for those projects
    if (!(QueryOperations.isEmpty(QueryOperations.exclude(projects, permittedProjects)))) {
      throw new ForbiddenException("You can't create agile for those projects.");
    }
    return projects;
  }

}
