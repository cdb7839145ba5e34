/*
 * Returns the projects in which a given user entity can read issues, or an empty list whenever the
 * current session user is a guest.
 */
package jetbrains.youtrack.agile.common.persistence;

import java.util.Collections;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

public class UserExt {
  public static Iterable<Entity> canCreateAgileForProjects(Entity _this_) {
    // The guest check uses the current session user rather than _this_, so a non-guest caller
    // querying a guest entity still reaches the project lookup below.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).isGuest(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return Collections.EMPTY_LIST;
    }
    // Permission is read issue, checked against _this_.
    return ((Security) ServiceLocator.getBean("security")).getProjects(_this_, Permission.READ_ISSUE, false);
  }
}
