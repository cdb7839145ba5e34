/*
 * Card color coding that assigns colors per project rather than per field, so it has no prototype
 * and reports itself as project based. Each project's color index is stored on the board in the
 * "projectsColorCofing" attribute as comma-separated shortName:index pairs.
 * getProjectColorSettings parses that string into a map ordered by project name.
 * setProjectColorSettings rebuilds the full map, changes one entry and writes the whole string
 * back.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ProjectBasedColorCodingImpl extends jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl {

  private static String __ENTITY_TYPE__ = "ProjectBasedColorCoding";

  public ProjectBasedColorCodingImpl() {
    super();

  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);

    return entity;
  }

  public Entity getPrototype(Entity entity) {
    return null;
  }

  @Override
  public boolean isProjectBased(Entity entity) {
    return true;
  }

  public static Entity constructor() {
    return ((ProjectBasedColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Pairs whose short name finds no project, or whose project is no longer on the board, are
   * dropped, and board projects missing from the string get index 0. For example, "A:3,B:5" on a
   * board with projects A and C gives A→3, C→0.
   */
  public static Map<Entity, Integer> getProjectColorSettings(Entity agile) {
    // Keys are ordered by project name, so two projects with the same name would map to a single
    // entry.
    Map<Entity, Integer> result = new TreeMap<Entity, Integer>(new Comparator<Entity>() {
      public int compare(Entity project, Entity project1) {
        return (PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())).compareTo(PrimitiveAssociationSemantics.get(project1, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    String colorConfig = PrimitiveAssociationSemantics.get(agile, "projectsColorCofing", String.class, null);
    if (colorConfig != null && colorConfig.length() > 0) {
      for (String projectAndColor : colorConfig.split(",")) {
        String projectShortName = projectAndColor.split(":")[0];
        Entity p = ProjectImpl.findProject(projectShortName);
        if (!EntityOperations.equals(p, null) && Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")).contains(p)) {
          // A pair with no colon part or a non-numeric index makes this line throw.
          int colorIndex = Integer.parseInt(projectAndColor.split(":")[1]);
          MapSequence.fromMap(result).put(p, colorIndex);
        }
      }
    }
    for (Entity project : Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(agile, "projects"), MapSequence.fromMap(result).keySet()))) {
      MapSequence.fromMap(result).put(project, 0);
    }
    return result;
  }

  /**
   * Does nothing for a project that is not on the board. Otherwise it re-reads the current map,
   * which drops stale pairs and fills in missing projects with 0. It then sets the one index and
   * serializes every entry in name order. For example, a board with A and C storing "A:3", after
   * setting C to 2, stores "A:3,C:2".
   */
  public static void setProjectColorSettings(Entity agile, Entity p, int colorIndex) {
    if (!Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")).contains(p)) {
      return;
    }
    Map<Entity, Integer> mapping = getProjectColorSettings(agile);
    MapSequence.fromMap(mapping).put(p, colorIndex);
    PrimitiveAssociationSemantics.set(agile, "projectsColorCofing", IterableUtils.join(MapSequence.fromMap(mapping).select(new ISelector<IMapping<Entity, Integer>, String>() {
      public String select(IMapping<Entity, Integer> it) {
        return PrimitiveAssociationSemantics.get(it.key(), "shortName", String.class, null) + ":" + it.value();
      }
    }), ","), String.class);
  }
}
