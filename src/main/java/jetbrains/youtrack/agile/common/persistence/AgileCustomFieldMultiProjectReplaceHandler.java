/*
 * Repoints agile boards from one custom field prototype to another when a field is replaced for a
 * set of projects. handleReplace calls checkForPrototype five times, once for each place a board
 * can reference a prototype: state field, time field, colour coding, swimlane field and sprint
 * sync field. Each pass loads all agiles, keeps those whose slot holds from, and sets that slot to
 * to only when the given projects include every project of the agile. The passes run one after
 * another and independently, so one agile can be changed in several slots.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldMultiProjectReplaceHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileCustomFieldMultiProjectReplaceHandler extends CustomFieldMultiProjectReplaceHandler {
  public void handleReplace(final Entity from, final Entity to, Iterable<Entity> projects) {
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "statePrototype"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "statePrototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "timePrototype"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "timePrototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity agile) {
        // getColorCodingPrototype yields null for a board without colour coding, so such boards
        // take part only if from is itself null.
        return EntityOperations.equals(getColorCodingPrototype(AssociationSemantics.<Entity>getToOne(agile, "colorCoding")), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity agile) {
        // The colour coding is cast to FieldBasedColorCoding before its prototype is set; this
        // runs only for boards the matching predicate accepted.
        DirectedAssociationSemantics.setToOne(DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "FieldBasedColorCoding"), "prototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity agile) {
        // The swimlane field is read through SwimlaneSettingsImpl; a board without swimlane
        // settings yields null.
        return EntityOperations.equals(getSwimlaneUsedField(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings")), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity agile) {
        ((SwimlaneSettingsImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).setUsedField(to, AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"));
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "sprintSyncField"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "sprintSyncField", to);
      }
    }, projects);
  }

  /**
   * isUsingPrototype selects the agiles to consider and set rewrites the chosen slot on each
   * qualifying one.
   */
  public static void checkForPrototype(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> isUsingPrototype, final _FunctionTypes._void_P1_E0<? super Entity> set, Iterable<Entity> projects) {
    Iterable<Entity> agiles = QueryOperations.<Entity>queryGetAll("Agile");
    Iterable<Entity> agilesToCheck = Sequence.fromIterable(agiles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return isUsingPrototype.invoke(it);
      }
    });
    for (Entity agile : Sequence.fromIterable(agilesToCheck)) {
      // An agile shared with projects outside the given set is left alone: an agile on P1 and P2
      // is updated when projects is {P1, P2, P3} but not when it is {P1}.
      if (Sequence.fromIterable(projects).containsSequence(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(agile, "projects")))) {
        set.invoke(agile);
      }
    }
  }

  /**
   * Null-safe wrapper that returns null when the agile has no colour coding instead of calling
   * CardColorCodingImpl.
   */
  private static Entity getColorCodingPrototype(Entity checkedDotOperand) {
    if (!(EntityOperations.equals(null, checkedDotOperand))) {
      return ((CardColorCodingImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(checkedDotOperand, "CardColorCoding")).getPrototype(checkedDotOperand);
    }
    return null;
  }

  private static Entity getSwimlaneUsedField(Entity checkedDotOperand) {
    if (!(EntityOperations.equals(null, checkedDotOperand))) {
      return ((SwimlaneSettingsImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(checkedDotOperand, "SwimlaneSettings")).getUsedField(checkedDotOperand);
    }
    return null;
  }
}
