/*
 * Builds links to a sprint's page in the form prefix/agiles/<agile id>/<sprint id>. The relative
 * variant uses the current request's context path when called during request processing. Otherwise
 * it falls back to the configured base URL, which the absolute variant always uses.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;

public class SprintRestUtil {

  public static String getSprintUrl(final Entity sprint, @Nullable final Entity issue) {
    return getSprintUrl(sprint, issue, true);
  }

  public static String getAbsoluteSprintUrl(final Entity sprint, @Nullable final Entity issue) {
    return getSprintUrl(sprint, issue, false);
  }

  /**
   * ctx selects the request context path; outside a request, even the relative variant yields a
   * URL built on the base URL.
   */
  private static String getSprintUrl(final Entity sprint, final Entity issue, boolean ctx) {
    String prefix;
    if (ctx && BaseApplication.isInsideRequestProcessing()) {
      prefix = BaseApplication.getRequest().getContextPath();
    } else {
      prefix = PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
    }
    return prefix + "/agiles/" + AssociationSemantics.getToOne(sprint, "agile").toIdString() + "/" + sprint.toIdString();
  }
}
