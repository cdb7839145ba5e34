/*
 * Renders an event's sprint link changes as indented HTML, with one titled block per board.
 * getAgilesToSprints first sorts added and removed sprints into an AgileChange per board. render
 * then walks those changes inside a ContentBuilder callback and writes the board name as a title.
 * A board with sprints disabled gets a single localized added or removed line. Other boards get a
 * linked entry for each removed sprint, marked with class "old", then for each added sprint. Every
 * name, URL and message is passed through HtmlStringUtil.html before it is written.
 */
package jetbrains.youtrack.agile.sprint.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintRestUtil;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.event.renderer.CategorizedEventRenderer;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SprintEventRenderer extends CategorizedEventRenderer {
  public String render(final Event e) {
    // Grouping is done before building, so the callback only reads the finished map.
    final Map<Entity, AgileChange> agileChanges = getAgilesToSprints(e);

	  return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Boards come out in HashMap iteration order, not in event order.
        for (IMapping<Entity, AgileChange> change : MapSequence.fromMap(agileChanges).toListSequence()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-title\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(change.key(), "name", String.class, null)));
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"change-block\">");
          builderContext.appendNewLine();

          // This is paired with the decreaseIndent after the branch, so the inner divs sit one
          // level deeper than the change-block div that wraps them.
          builderContext.increaseIndent();

          // A disabled-sprints board yields one line however many sprints changed, and any removal
          // wins. Example: two removed and one added sprint give only "Removed from board". An
          // AgileChange exists only after a sprint was added to it, so the else branch always has
          // at least one addition behind it.
          if (change.value().virtual) {
            if (!QueryOperations.isEmpty(change.value().removed)) {
              builderContext.appendIndent();
              builderContext.append("<div>");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintEvent.Removed_from_board")));
              builderContext.append("</div>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<div>");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintEvent.Added_to_board")));
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          } else {
            // Removed sprints are written before added ones, each in a div with class "old" that
            // holds a link to the sprint.
            for (Entity sprint : change.value().removed) {
              builderContext.appendIndent();
              builderContext.append("<div class=\"old\">");
		      builderContext.appendNewLine();
              builderContext.increaseIndent();

              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" href=\"");
              // The URL is escaped as well because it is written inside the href attribute.
              builderContext.append(HtmlStringUtil.html(SprintRestUtil.getSprintUrl(sprint, null)));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)));
              builderContext.append("</a>");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();

              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }

            // Added sprints use the same link markup but a plain div.
            for (Entity sprint : change.value().added) {
              builderContext.appendIndent();
              builderContext.append("<div>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();

              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html(SprintRestUtil.getSprintUrl(sprint, null)));
		      builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)));
              builderContext.append("</a>");
              builderContext.appendNewLine();

              builderContext.decreaseIndent();

              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }

          builderContext.decreaseIndent();

          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  /**
   * Additions are recorded before removals. A sprint present in both lists ends up in both sets of
   * its board.
   */
  private Map<Entity, AgileChange> getAgilesToSprints(Event event) {
    Map<Entity, AgileChange> result = MapSequence.fromMap(new HashMap<Entity, AgileChange>());

    for (Entity addedSprint : Sequence.fromIterable(event.getAddedLinks())) {
      addSprint(result, DnqUtils.cast(addedSprint, "Sprint"), true);
    }
    for (Entity removedSprint : Sequence.fromIterable(event.getRemovedLinks())) {
      addSprint(result, DnqUtils.cast(removedSprint, "Sprint"), false);
    }

    return result;
  }

  /**
   * Creates the board's AgileChange on that board's first sprint, capturing disableSprints at that
   * moment. The flag is unboxed, so a null value would throw.
   */
  public void addSprint(Map<Entity, AgileChange> sprints, Entity sprint, boolean added) {
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    if (!MapSequence.fromMap(sprints).containsKey(agile)) {
      MapSequence.fromMap(sprints).put(agile, new AgileChange(PrimitiveAssociationSemantics.get(agile, "disableSprints", Boolean.class, null)));
    }

    MapSequence.fromMap(sprints).get(agile).add(sprint, added);
  }

  /**
   * Per-board accumulator. Being an inner class, its fields are read directly by render.
   */
  private class AgileChange {
    private Set<Entity> added = SetSequence.fromSet(new HashSet<Entity>());
    private Set<Entity> removed = SetSequence.fromSet(new HashSet<Entity>());
    /**
     * Set from the board's disableSprints flag. It switches render to the single-message form.
     */
    private boolean virtual;

    public AgileChange(boolean isSprintsDisabled) {
      this.virtual = isSprintsDisabled;
    }

    /**
     * Routes the sprint into the added or removed set. Duplicates within a set are dropped.
     */
    public void add(final Entity sprint, boolean added) {
      if (added) {
        SetSequence.fromSet(this.added).addElement(sprint);
      } else {
        SetSequence.fromSet(this.removed).addElement(sprint);
      }
    }
  }
}
