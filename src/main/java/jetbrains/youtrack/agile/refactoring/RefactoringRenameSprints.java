/*
 * Renames sprints whose names collide with a reserved, localized message so that no sprint keeps
 * that reserved name, then records the refactoring as applied. Subclasses supply the message key
 * through getForbiddenKey. apply collects the message text for that key in every supported locale,
 * then runs processAgile on every agile board. processAgile gathers the matching sprints in board
 * order. Each of them is then passed to setUniqueNameForSprint, which asks UniqueNameUtil for a
 * name that no sprint on the same board uses.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.service.UniqueNameUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RefactoringRenameSprints extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringRenameSprints.class);

  public void apply(Entity applicationMetaData) {
    final String key = getForbiddenKey();
    // A set, so locales that translate the key to the same text add only one entry.
    final HashSet<String> forbiddenNames = new HashSet<String>();
    Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).visitAll(new IVisitor<LocaleEntry>() {
      public void visit(LocaleEntry locale) {
        forbiddenNames.add(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(key, locale.getLocale()));
      }
    });
    // All agiles are processed in one pass, without chunking.
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity agile) {
        processAgile(agile, forbiddenNames);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Collects the matches first and renames afterwards, so no sprint is modified while the sprint
   * query is still being iterated.
   */
  private void processAgile(Entity agile, final Set<String> forbiddenNames) {
    final Collection<Entity> sprintsToRename = CollectionSequence.fromCollection(new ArrayList<Entity>());
    // Sorting by the board's sprint order makes the renames happen in the order the sprints appear
    // on the board.
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(agile, "sprints"), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity sprint) {
        String sprintName = PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null);
        // Only exact, case-sensitive matches against a localized text are renamed.
        if (SetSequence.fromSet(forbiddenNames).contains(sprintName)) {
          CollectionSequence.fromCollection(sprintsToRename).addElement(sprint);
        }
      }
    });
    Sequence.fromIterable(CollectionSequence.fromCollection(sprintsToRename)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        setUniqueNameForSprint(it, agile);
      }
    });
  }

  /**
   * The new name is derived from the sprint's current name, and the old and new names are logged
   * at info level.
   */
  private void setUniqueNameForSprint(final Entity sprint, final Entity agile) {
    if (log.isInfoEnabled()) {
      log.info("Found sprint with '" + PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null) + "' name on agile: " + PrimitiveAssociationSemantics.get(agile, "name", String.class, null));
    }
    // The predicate accepts a candidate only when no sprint on this agile has that name, so names
    // used on other boards do not count. Because earlier renames are already set, two matching
    // sprints A then B get distinct names: B's candidates are checked against A's new name.
    PrimitiveAssociationSemantics.set(sprint, "versionName", UniqueNameUtil.generateUniqueName(PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null), new _FunctionTypes._return_P1_E0<Boolean, String>() {
      public Boolean invoke(final String name) {
        // Emptiness of the sprints with the candidate name decides the answer; the sort does not
        // change the count.
        return QueryOperations.isEmpty(QueryOperations.query(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
          public TreeKeepingEntityIterable invoke() {
            return QueryOperations.query(AssociationSemantics.getToMany(agile, "sprints"), "Sprint", new PropertyEqual("versionName", name));
          }
        }.invoke(), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true)));
      }
    }), String.class);
    if (log.isInfoEnabled()) {
      log.info("Final name for sprint: " + PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
    }
  }

  /**
   * Returns the localization key whose translated text must not be used as a sprint name.
   */
  protected abstract String getForbiddenKey();
}
