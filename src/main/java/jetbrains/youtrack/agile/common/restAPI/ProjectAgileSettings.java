/*
 * Snapshots an agile board entity into a JAXB-mapped settings object for the REST layer. The
 * entity-taking constructor calls one eval method per field, and each reads an association or
 * property of the same entity. Nested objects such as ColumnSettings and the color-coding types
 * are themselves built from that agile entity. The time field, color coding, swimlanes and backlog
 * stay null when their association is empty, so their elements are left out of the XML. Lists are
 * copied into ArrayLists at construction, and the getters only return the stored fields.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.SavedSearch;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.charisma.smartadmin.rest.ProjectRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;

@XmlRootElement(name = "agileSettings")
@XmlType(name = "ProjectAgileSettings")
public class ProjectAgileSettings {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "name")
  private String name;
  /**
   * Wrapped as a projects element containing one project element per linked project, each
   * referenced by its short name.
   */
  @XmlElementWrapper(name = "projects")
  @XmlElement(name = "project")
  private List<ProjectRef> project;
  @XmlElement(name = "columnSettings")
  private ColumnSettings columnSettings;
  @XmlElement(name = "timeField")
  private CustomFieldPrototypeRef timeField;
  /**
   * Raw string read from the projectsColorCofing property and passed through without parsing.
   */
  @XmlElement(name = "projectsColors")
  private String projectsColors;
  @XmlElement(name = "colorConfig")
  private AgileColorCoding colorConfig;
  @XmlElement(name = "swimlaneSettings")
  private SwimlaneSettings swimlaneSettings;
  @XmlElement(name = "backlog")
  private SavedSearch backlog;
  @XmlElementWrapper(name = "sprints")
  @XmlElement(name = "sprint")
  private List<SprintRef> sprint;

  /**
   * Needed by JAXB; it leaves every field null.
   */
  public ProjectAgileSettings() {
  }

  public ProjectAgileSettings(Entity agile) {
    {
      this.id = evalId(agile);
      this.name = evalName(agile);
      // Copied eagerly into an ArrayList, so the serialized list is fixed when the object is
      // built.
      this.project = ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), evalProject(agile));
      this.columnSettings = evalColumnSettings(agile);
      this.timeField = evalTimeField(agile);
      this.projectsColors = evalProjectsColors(agile);
      this.colorConfig = evalColorConfig(agile);
      this.swimlaneSettings = evalSwimlaneSettings(agile);
      this.backlog = evalBacklog(agile);
      this.sprint = ListSequence.fromListWithValues(new ArrayList<SprintRef>(), evalSprint(agile));
    }
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public List<ProjectRef> getProject() {
    return this.project;
  }

  public ColumnSettings getColumnSettings() {
    return this.columnSettings;
  }

  public CustomFieldPrototypeRef getTimeField() {
    return this.timeField;
  }

  public String getProjectsColors() {
    return this.projectsColors;
  }

  public AgileColorCoding getColorConfig() {
    return this.colorConfig;
  }

  public SwimlaneSettings getSwimlaneSettings() {
    return this.swimlaneSettings;
  }

  public SavedSearch getBacklog() {
    return this.backlog;
  }

  public List<SprintRef> getSprint() {
    return this.sprint;
  }

  private String evalId(final Entity agile) {
    // The entity id in string form, so it serializes as a plain XML attribute.
    return agile.getId().toString();
  }

  private String evalName(final Entity agile) {
    return PrimitiveAssociationSemantics.<String>get(agile, "name", String.class, null);
  }

  private Iterable<ProjectRef> evalProject(final Entity agile) {
    return Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(agile, "projects")).select(new ISelector<Entity, ProjectRef>() {
      public ProjectRef select(Entity it) {
        return new ProjectRef(PrimitiveAssociationSemantics.<String>get(it, "shortName", String.class, null));
      }
    });
  }

  private ColumnSettings evalColumnSettings(final Entity agile) {
    return new ColumnSettings(agile);
  }

  private CustomFieldPrototypeRef evalTimeField(final Entity agile) {
    // Returns null when no time prototype is linked. No CustomFieldPrototypeRef is built around an
    // empty association, and the timeField element is omitted.
    return (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "timePrototype"), null) ? null : new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(agile, "timePrototype")));
  }

  private String evalProjectsColors(final Entity agile) {
    return PrimitiveAssociationSemantics.<String>get(agile, "projectsColorCofing", String.class, null);
  }

  /**
   * Picks the color-coding subtype from the linked CardColorCoding entity: project-based when
   * isProjectBased says so, otherwise field-based. Both subtypes receive the agile entity itself,
   * not the coding entity. Returns null when no coding is linked.
   */
  private AgileColorCoding evalColorConfig(final Entity agile) {
    AgileColorCoding colorCoding = null;
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), null))) {
      if (((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "CardColorCoding")).isProjectBased(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"))) {
        colorCoding = new ProjectBasedColorCoding(agile);
      } else {
        colorCoding = new FieldBasedColorCoding(agile);
      }
    }
    return colorCoding;
  }

  /**
   * Dispatches on the persistent type of the linked swimlane settings, testing
   * IssueBasedSwimlaneSettings first. That type gets its field, values and default card type
   * through IssueBasedSwimlaneSettingsImpl. AttributeBasedSwimlaneSettings gets its field and its
   * raw values association. Any other type, or no link at all, yields null.
   */
  private SwimlaneSettings evalSwimlaneSettings(final Entity agile) {
    Entity swimlaneSettings = AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings");
    SwimlaneSettings result = null;
    if (!(EntityOperations.equals(swimlaneSettings, null))) {
      if (DnqUtils._instanceOf(swimlaneSettings, "IssueBasedSwimlaneSettings")) {
        Entity settings = DnqUtils.<Entity>cast(swimlaneSettings, "IssueBasedSwimlaneSettings");
        result = new IssueBasedSwimlaneSettings(AssociationSemantics.<Entity>getToOne(settings, "field"), ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "IssueBasedSwimlaneSettings")).getValues(settings), ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "IssueBasedSwimlaneSettings")).getDefaultCardType(settings));
      } else if (DnqUtils._instanceOf(swimlaneSettings, "AttributeBasedSwimlaneSettings")) {
        Entity settings = DnqUtils.<Entity>cast(swimlaneSettings, "AttributeBasedSwimlaneSettings");
        result = new AttributeBasedSwimlaneSettings(AssociationSemantics.<Entity>getToOne(settings, "field"), AssociationSemantics.<Entity>getToMany(settings, "values"));
      }
    }
    return result;
  }

  private SavedSearch evalBacklog(final Entity agile) {
    // Uses the same null guard as the time field, so a missing backlog search produces no backlog
    // element.
    return (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "backlog"), null) ? null : new SavedSearch(AssociationSemantics.<Entity>getToOne(agile, "backlog")));
  }

  private Iterable<SprintRef> evalSprint(final Entity agile) {
    // Sprints are queried as Sprint entities and sorted ascending by the stored element-order
    // property, so the XML lists them in that stored order.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.<Entity>getToMany(agile, "sprints"), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true))).select(new ISelector<Entity, SprintRef>() {
      public SprintRef select(Entity it) {
        return new SprintRef(it);
      }
    });
  }
}
