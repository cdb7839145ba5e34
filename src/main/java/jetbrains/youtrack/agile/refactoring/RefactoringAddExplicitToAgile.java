/*
 * Marks every agile board that has no sprint sync field and is not yet explicit as explicit, in
 * chunks, then records this refactoring as applied. doUnit is handed a function that takes a chunk
 * size and returns how many agiles it updated in that call.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringAddExplicitToAgile extends Refactoring {
  public void apply(final Entity applicationMetaData) {
    doUnit("Process agiles", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer chunkSize) {
        // The filter matches isExplicit false or unset, and updated agiles stop matching, so a
        // repeated call picks up the next batch; the list is materialized before any change is
        // made.
        Iterable<Entity> agiles = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Agile", new And(new LinkEqual("sprintSyncField", null), new UnaryNot(new PropertyEqual("isExplicit", true)))), chunkSize)).toListSequence();
        Sequence.fromIterable(agiles).visitAll(new IVisitor<Entity>() {
          public void visit(Entity agile) {
            PrimitiveAssociationSemantics.set(agile, "isExplicit", true, Boolean.class);
          }
        });
        // The chunk's changes are flushed to the session before the count is reported.
        DnqUtils.getCurrentTransientSession().flush();
        // Returns the number updated in this chunk, which is 0 once no agile is left to fix.
        return QueryOperations.getSize(agiles);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
