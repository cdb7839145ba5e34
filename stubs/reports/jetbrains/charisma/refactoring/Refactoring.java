// Stand-in for the YouTrack tracker: migrations (a data refactoring, run once against the store on upgrade)
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public abstract class Refactoring {
  /** Changes the data; marks itself applied in {@code applicationMetaData} when done. */
  public abstract void apply(Entity applicationMetaData);

  /** The name it is remembered by as applied. */
  public String getName() {
    return getClass().getName();
  }

  protected void doUnit(String message, _FunctionTypes._return_P1_E0<Integer, Integer> unit) {
    RefactoringUtil.doUnit(message, unit::invoke, getName());
  }
}
