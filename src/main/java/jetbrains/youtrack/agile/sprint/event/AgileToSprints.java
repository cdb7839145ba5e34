/*
 * Builds per-board summaries of the sprints that an event added or removed, as display strings.
 * The static Event overload groups both link lists by board through the Iterable overload. It then
 * pairs the added and removed groups of the same board and creates one instance per board. The
 * constructor reads the board's name and converts each sprint into its versionName. For boards
 * with sprints disabled, it uses a localized added or removed message instead.
 */
package jetbrains.youtrack.agile.sprint.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

public class AgileToSprints {
  /**
   * Board name, read once at construction.
   */
  private String agile;
  private Iterable<String> addedSprints;
  private Iterable<String> removedSprints;

  private AgileToSprints(Entity agile, Iterable<Entity> added, Iterable<Entity> removed) {
    this.agile = PrimitiveAssociationSemantics.get(agile, "name", String.class, null);
    // Unboxed into a primitive, so a null flag value would throw.
    final boolean isSprintDisabled = PrimitiveAssociationSemantics.get(agile, "disableSprints", Boolean.class, null);

    // One string per sprint, so a disabled-sprints board with two added sprints yields the "added
    // to board" message twice.
    addedSprints = Sequence.fromIterable(added).select(new ISelector<Entity, String>() {
      public String select(Entity sprint) {
        return isSprintDisabled ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintEvent.Added_to_board")) : (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
      }
    });
    removedSprints = Sequence.fromIterable(removed).select(new ISelector<Entity, String>() {
      public String select(Entity sprint) {
        return isSprintDisabled ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintEvent.Removed_from_board")) : (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
      }
    });
  }

  public String getAgile() {
    return agile;
  }

  public Iterable<String> getAddedSprints() {
    return addedSprints;
  }

  public Iterable<String> getRemovedSprints() {
    return removedSprints;
  }

  public static Iterable<AgileToSprints> getAgilesToSprints(Event e) {
    Map<Entity, Set<Entity>> addedSprints = getAgilesToSprints(e.getAddedLinks());
    Map<Entity, Set<Entity>> removedSprints = getAgilesToSprints(e.getRemovedLinks());

    List<AgileToSprints> result = ListSequence.fromList(new ArrayList<AgileToSprints>());
    // A shared empty Sprint query, used as the missing side for boards that have only additions or
    // only removals.
    Iterable<Entity> empty = QueryOperations.empty("Sprint");
    // Boards with removals are handled first. Their matching additions are taken out of
    // addedSprints, so the second loop sees only boards that had additions alone. Example: removed
    // {A: s1} and added {A: s2, B: s3} give A(added s2, removed s1), then B(added s3, nothing
    // removed).
    for (Entity agile : SetSequence.fromSet(MapSequence.fromMap(removedSprints).keySet())) {
      Iterable<Entity> removed = SetSequence.fromSet(MapSequence.fromMap(removedSprints).get(agile)).toListSequence();
      Iterable<Entity> added;
      if (MapSequence.fromMap(addedSprints).containsKey(agile)) {
        // removeKey both returns the board's added set and deletes the entry, which keeps the
        // board from being emitted twice.
        added = MapSequence.fromMap(addedSprints).removeKey(agile);
      } else {
        added = empty;
      }

      ListSequence.fromList(result).addElement(new AgileToSprints(agile, added, removed));
    }
    for (Entity agile : SetSequence.fromSet(MapSequence.fromMap(addedSprints).keySet())) {
      ListSequence.fromList(result).addElement(new AgileToSprints(agile, MapSequence.fromMap(addedSprints).get(agile), empty));
    }

    return result;
  }

  public static Map<Entity, Set<Entity>> getAgilesToSprints(Iterable<Entity> sprints) {
    // A LinkedHashMap with access order off keeps boards in the order their first sprint was seen.
    Map<Entity, Set<Entity>> result = MapSequence.fromMap(new LinkedHashMap<Entity, Set<Entity>>(16, (float) 0.75, false));
    for (Entity sprint : Sequence.fromIterable(sprints)) {
      // The link is cast to Sprint so that its agile association can be read.
      addSprint(result, DnqUtils.cast(sprint, "Sprint"));
    }
    return result;
  }

  private static void addSprint(Map<Entity, Set<Entity>> sprints, Entity sprint) {
    final Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    if (!MapSequence.fromMap(sprints).containsKey(agile)) {
      MapSequence.fromMap(sprints).put(agile, SetSequence.fromSet(new HashSet<Entity>()));
    }
    // Sets drop a sprint that is listed more than once for the same board.
    SetSequence.fromSet(MapSequence.fromMap(sprints).get(agile)).addElement(sprint);
  }
}
