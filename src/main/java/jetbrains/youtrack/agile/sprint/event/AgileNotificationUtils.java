/*
 * Helpers for sprint notifications. They group an issue's explicitly assigned sprints by board,
 * keeping only those that pass their own canViewSprint check. They also build an absolute sprint
 * URL and choose the text that stands for a sprint in a message.
 */
package jetbrains.youtrack.agile.sprint.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;
import java.util.Set;

import jetbrains.charisma.plugins.IIssueAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintRestUtil;

public class AgileNotificationUtils {
  public static Map<Entity, Set<Entity>> getAgilesToSprints(IIssueAdapter issue) {
    final Iterable<Entity> sprints = SprintImpl.getIssueExplicitSprints(issue.getAdaptedIssue());

    // The filter asks each sprint's persistent SprintImpl whether that sprint may be viewed.
    // AgileToSprints then groups the survivors by board, in the order each board first appears.
    return AgileToSprints.getAgilesToSprints(Sequence.fromIterable(sprints).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity sprint) {
        return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).canViewSprint(sprint);
      }
    }));
  }

  public static String getSprintUrl(Entity sprint) {
    return SprintRestUtil.getAbsoluteSprintUrl(sprint, null);
  }

  public static String getSprintPresentation(Entity sprint) {
    // The stored flag is unboxed into a primitive, so a null result here would throw.
    boolean isSprintDisabled = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "disableSprints", Boolean.class, null);

    // On a board with sprints disabled, every sprint shows the same localized "added to board"
    // text instead of its versionName.
    return isSprintDisabled ? (((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintEvent.Added_to_board")) : (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null));
  }
}
