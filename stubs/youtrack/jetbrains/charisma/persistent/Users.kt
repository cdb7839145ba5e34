// Stand-in for the YouTrack tracker: the current user of the request and the beans for security and issue permissions.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Security

val currentUser: CurrentUserProvider get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

/** The user the request (or job) runs as; the guest when nobody signed in. */
val loggedInUser: TransientEntity get() = currentUser.get()

/** The user the request (or job) runs as, null when none was set (e.g. a background task). */
val loggedInUserOrNull: TransientEntity? @JvmName("loggedInUserOrNullValue") get() = getLoggedInUserOrNull()

fun getLoggedInUserOrNull(): TransientEntity? = principalManager.principal

val security: Security get() = ServiceLocator.getBean("security") as Security

val permissions: IssuePermissions get() = ServiceLocator.getBean("permissions") as IssuePermissions
