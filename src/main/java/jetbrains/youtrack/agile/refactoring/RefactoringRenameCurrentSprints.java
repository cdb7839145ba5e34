/*
 * Supplies "sprint.name.current" as the forbidden key for the inherited sprint rename refactoring.
 */
package jetbrains.youtrack.agile.refactoring;

public class RefactoringRenameCurrentSprints extends RefactoringRenameSprints {
  @Override
  protected String getForbiddenKey() {
    return "sprint.name.current";
  }
}
