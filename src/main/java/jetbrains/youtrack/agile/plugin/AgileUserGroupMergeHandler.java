/*
 * Moves Agile board access links from one user group to another. On a merge or deletion, each
 * board whose visibleFor or updateableBy link points at the old group is relinked to the new one.
 * The two links are rewritten independently, so a board that points at the old group through both
 * ends up pointing at the new group through both. hasUsages tells the caller whether any board
 * references a group at all.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AgileUserGroupMergeHandler implements UserGroupMergeHandler {
  public AgileUserGroupMergeHandler() {
  }

  /**
   * Same body as groupMerged; both callbacks redirect the two links in the same way.
   */
  public void handleMerge(final Entity from, final Entity to) {
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("visibleFor", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "visibleFor", to);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("updateableBy", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updateableBy", to);
      }
    });
  }

  public void groupMerged(final Entity from, final Entity to) {
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("visibleFor", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "visibleFor", to);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("updateableBy", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updateableBy", to);
      }
    });
  }

  /**
   * Deletion is handled as a merge into the successor, so boards keep a group on both links
   * instead of keeping a reference to the deleted one.
   */
  public void groupDeleted(Entity deleted, Entity successor) {
    groupMerged(deleted, successor);
  }

  public boolean hasUsages(Entity group) {
    // A single Or query covers both links, and the result is true as soon as one board matches
    // either of them.
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "Agile", new Or(new LinkEqual("visibleFor", group), new LinkEqual("updateableBy", group)))));
  }
}
