/*
 * Guards an issue update: check throws a ForbiddenException with a localized message when the
 * issue is null or the current user lacks the UPDATE_ISSUE permission on it, and returns normally
 * otherwise, so callers run it before changing anything.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class CanUpdateIssuesSecurityConstraint {
  public static void check(Entity issue) {
    // The null test comes first, so no permission lookup happens for a missing issue; the current
    // user is fetched from the "currentUser" bean twice, once as the receiver and once as the
    // argument.
    if (EntityOperations.equals(issue, null) || !((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.UPDATE_ISSUE, issue, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canUpdateIssues.You_do_not_have_rights_to_update_issues", new Object[0]));
    }
  }
}
