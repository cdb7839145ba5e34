/*
 * Guards read access to an issue folder. check returns normally only when the folder exists and
 * IssueFolderImpl.isFolderAccessible grants Operation.READ to the user from the "currentUser"
 * provider; otherwise it throws ForbiddenException.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

public class CanReadIssuesSecurityConstraint {
  public CanReadIssuesSecurityConstraint() {
  }

  public static void check(Entity folder) {
    // A null folder gets the same forbidden error as an unreadable one, so callers cannot tell a
    // missing folder from a denied one.
    if (EntityOperations.equals(folder, null) || !(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder))) {
      // The message text comes from the localizer under its key, with no arguments.
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canReadIssues.You_do_not_have_rights_to_read_issues", new Object[0]));
    }
  }
}
