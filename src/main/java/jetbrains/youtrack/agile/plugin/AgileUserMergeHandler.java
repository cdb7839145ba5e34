/*
 * Reassigns or removes Agile boards when a user is deleted or merged into another user. On
 * deletion, the user's private boards are removed first: those not marked visible for
 * project-based access and with no visibleFor link. The remaining boards the user created then
 * pass to the successor. On merge, created boards go to the target user, or to the deletedUser
 * bean when the target is a guest.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileUserMergeHandler implements UserMergeHandler {
  public AgileUserMergeHandler() {
  }

  public void userDeleted(Entity deleted, final Entity successor) {
    // This must run before the reassignment below; otherwise the private boards would be handed to
    // the successor instead of being removed.
    deletePrivateBoards(deleted);
    // toListSequence fixes the set of matching boards before the visitor changes the creator link
    // that the query filters on.
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("creator", deleted))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "creator", successor);
      }
    });
  }

  public void userMerged(final Entity from, final Entity into) {
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new LinkEqual("creator", from))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The guest check depends only on into, so every board from the same merge gets the same
        // new creator.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
          DirectedAssociationSemantics.setToOne(it, "creator", (Entity) ServiceLocator.getBean("deletedUser"));
        } else {
          DirectedAssociationSemantics.setToOne(it, "creator", into);
        }
      }
    });
  }

  public Integer priority() {
    return 100;
  }

  private void deletePrivateBoards(Entity creator) {
    // UnaryNot around PropertyEqual matches any visibleForProjectBased value other than true, and
    // LinkEqual with null matches boards that have no visibleFor link.
    Sequence.fromIterable(QueryOperations.query(null, "Agile", new And(new And(new LinkEqual("creator", creator), new UnaryNot(new PropertyEqual("visibleForProjectBased", Boolean.TRUE))), new LinkEqual("visibleFor", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }
}
