/*
 * When an issue is copied, adds the copy to each sprint the source issue was explicitly placed in.
 * This happens only when the sprint's board lists the copy's project.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.IssueCopyHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class IssueSprintsCopyHandler implements IssueCopyHandler {

  public IssueSprintsCopyHandler() {
  }

  @Override
  public void handle(final Entity from, final Entity to) {
    Sequence.fromIterable(SprintImpl.getIssueExplicitSprints(from)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {

        Entity agile = AssociationSemantics.getToOne(it, "agile");
        // The sprint's owning board supplies the SprintLogic through which the copy is added.
        SprintLogic sprintLogic = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSprintLogic(agile);

        // Skips boards that do not cover the target project. For example, a copy moved into a
        // project absent from the board's projects stays out of that sprint.
        if (QueryOperations.contains(AssociationSemantics.getToMany(agile, "projects"), AssociationSemantics.getToOne(to, "project"))) {
          sprintLogic.addExplicitIssue(it, to);
        }
      }
    });
  }
}
