/*
 * Builds a per-project index of agile boards by scanning every Agile entity once when init is
 * called, and answers later lookups from that snapshot. The AgileCacheData constructor reads each
 * agile's time prototype, sprint sync field, default sprint and two flags, and if any of them
 * applies it records the agile under every project the agile lists. Each getter reads the volatile
 * data field once, so one call sees one whole snapshot. Any getter called before init throws
 * IllegalStateException, and a project that no agile contributed to gets an empty collection.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileCache {
  /**
   * Null until init runs. Being volatile, a snapshot built by init on one thread is seen fully
   * built by readers on other threads.
   */
  private volatile AgileCache.AgileCacheData data = null;

  public void init() {
    // Rebuilds the whole index from the store and swaps it in with one write; readers keep the old
    // snapshot until this assignment.
    data = new AgileCacheData();
  }

  public List<Entity> getDefaultSprints(Entity project) {
    AgileCache.ProjectCacheItem result = getProjectData(project);
    if (result == null) {
      return Collections.emptyList();
    }
    // Returns the cached list itself. It holds one entry per contributing agile, so a sprint
    // shared by two agiles of the project appears twice.
    return result.defaultSprints;
  }

  /**
   * Keyed by the time prototype's id; each item holds that prototype and the agiles of this
   * project that use it.
   */
  public Map<String, AgileCache.AgileCacheItem> getTimePrototypes(Entity project) {
    AgileCache.ProjectCacheItem result = getProjectData(project);
    if (result == null) {
      return Collections.emptyMap();
    }
    return result.timePrototypes;
  }

  public Map<String, AgileCache.AgileCacheItem> getSyncPrototypes(Entity project) {
    AgileCache.ProjectCacheItem result = getProjectData(project);
    if (result == null) {
      return Collections.emptyMap();
    }
    return result.syncPrototypes;
  }

  private AgileCache.ProjectCacheItem getProjectData(Entity project) throws IllegalStateException {
    // Reads the field once into a local so the null check and the lookup use the same snapshot
    // even if init runs at the same time.
    AgileCache.AgileCacheData d = data;
    if (d == null) {
      throw new IllegalStateException("Cache not initialized");
    }
    // Null when no agile added an entry for this project; the public getters turn that into an
    // empty collection.
    return d.projectItems.get(project);
  }

  public Set<Entity> getImplicitAgiles(Entity project) {
    AgileCache.ProjectCacheItem data = getProjectData(project);
    if (data == null) {
      return Collections.emptySet();
    }
    return data.implicitAgiles;
  }

  public Set<Entity> getAgilesWithoutCardSubtasks(Entity project) {
    AgileCache.ProjectCacheItem data = getProjectData(project);
    if (data == null) {
      return Collections.emptySet();
    }
    return data.noCardSubtasksAgiles;
  }

  public class AgileCacheData {
    private final Map<Entity, AgileCache.ProjectCacheItem> projectItems;


    public AgileCacheData() {
      projectItems = new HashMap<Entity, AgileCache.ProjectCacheItem>();

      Iterable<Entity> agiles = QueryOperations.<Entity>queryGetAll("Agile");
      Sequence.<Entity>fromIterable(agiles).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity agile) {
          final Entity timePrototype = AssociationSemantics.<Entity>getToOne(agile, "timePrototype");
          // Null when the agile has no time prototype, which later makes hasTimePrototype false;
          // otherwise the id comes from the AbstractCustomFieldPrototype persistent class.
          final String timePrototypeId = EntityOperations.equals(timePrototype, null)
              ? null
              : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getId(timePrototype);

          final Entity syncPrototype = AssociationSemantics.<Entity>getToOne(agile, "sprintSyncField");
          final String syncPrototypeId = EntityOperations.equals(syncPrototype, null)
              ? null
              : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(syncPrototype, "AbstractCustomFieldPrototype")).getId(syncPrototype);

          final Entity defaultSprint = AssociationSemantics.<Entity>getToOne(agile, "defaultSprint");
          // A default sprint counts only when it is set and not archived, so archived sprints
          // never reach defaultSprints.
          final boolean hasDefaultSprint = !(EntityOperations.equals(defaultSprint, null)) && !(PrimitiveAssociationSemantics.get(defaultSprint, "archived", Boolean.class, null));

          final boolean hasTimePrototype = timePrototypeId != null;
          final boolean hasSyncPrototype = syncPrototypeId != null;
          final boolean isExplicit = PrimitiveAssociationSemantics.get(agile, "isExplicit", Boolean.class, null);
          final boolean hideSubtasksOfCards = PrimitiveAssociationSemantics.get(agile, "hideSubtasksOfCards", Boolean.class, null);

          // An agile with none of these traits is skipped. For example, an explicit agile with
          // hidden subtasks off, no time or sync prototype and an archived default sprint adds
          // nothing, so a project with only such agiles has no entry.
          if (hasDefaultSprint || hasTimePrototype || hasSyncPrototype || !isExplicit || hideSubtasksOfCards) {
            Iterable<Entity> projects = AssociationSemantics.<Entity>getToMany(agile, "projects");
            Sequence.<Entity>fromIterable(projects).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                // The item is created the first time a project is reached and shared by every
                // later agile of the same project.
                AgileCache.ProjectCacheItem item = projectItems.get(it);
                if (item == null) {
                  item = new AgileCache.ProjectCacheItem();
                  projectItems.put(it, item);
                }
                if (!isExplicit) {
                  item.implicitAgiles.add(agile);
                }
                if (hideSubtasksOfCards) {
                  item.noCardSubtasksAgiles.add(agile);
                }
                if (hasDefaultSprint) {
                  item.defaultSprints.add(defaultSprint);
                }
                if (hasTimePrototype) {
                  // Agiles using the same prototype id are grouped under one key; the first agile
                  // seen supplies the stored prototype entity.
                  item.putTimePrototype(timePrototypeId, timePrototype, agile);
                }
                if (hasSyncPrototype) {
                  item.putSyncPrototype(syncPrototypeId, syncPrototype, agile);
                }
              }
            });
          }
        }
      });
    }
  }

  /**
   * Per-project buckets that are filled only while AgileCacheData is being built; the getters hand
   * these collections out directly.
   */
  public class ProjectCacheItem {
    private final List<Entity> defaultSprints;
    private final Map<String, AgileCache.AgileCacheItem> timePrototypes;
    private final Map<String, AgileCache.AgileCacheItem> syncPrototypes;
    private final Set<Entity> implicitAgiles;
    private Set<Entity> noCardSubtasksAgiles;

    public ProjectCacheItem() {
      defaultSprints = new ArrayList<Entity>(10);
      timePrototypes = new HashMap<String, AgileCache.AgileCacheItem>();
      syncPrototypes = new HashMap<String, AgileCache.AgileCacheItem>();
      implicitAgiles = new HashSet<Entity>();
      noCardSubtasksAgiles = new HashSet<Entity>();
    }

    /**
     * The first call for an id creates the item with the given prototype. Later calls with the
     * same id only add their agile and ignore their prototype argument, so calls with (id, p1,
     * agile1) then (id, p2, agile2) leave one item holding p1 and {agile1, agile2}.
     */
    public void putTimePrototype(String name, Entity prototype, Entity agile) {
      AgileCache.AgileCacheItem item = timePrototypes.get(name);
      if (item == null) {
        item = new AgileCache.AgileCacheItem(prototype);
        timePrototypes.put(name, item);
      }
      item.agiles.add(agile);
    }

    /**
     * Groups agiles the same way as putTimePrototype, but for sprint sync fields and in a separate
     * map.
     */
    public void putSyncPrototype(String name, Entity prototype, Entity agile) {
      AgileCache.AgileCacheItem item = syncPrototypes.get(name);
      if (item == null) {
        item = new AgileCache.AgileCacheItem(prototype);
        syncPrototypes.put(name, item);
      }
      item.agiles.add(agile);
    }
  }

  /**
   * One prototype and the set of agiles that reference it; because agiles is a set, an agile added
   * twice is kept once.
   */
  public class AgileCacheItem {
    public final Entity prototype;
    public final Set<Entity> agiles = new HashSet<Entity>();

    public AgileCacheItem(Entity prototype) {
      this.prototype = prototype;
    }
  }
}
