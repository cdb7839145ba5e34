/*
 * Top-level accessors that look up two services in the ServiceLocator by bean name on every read
 * and cast each to its service type.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.profile.AgileUserProfileService
import jetbrains.youtrack.agile.sprint.SprintIssuesService

val agileProfileService: AgileUserProfileService
    get() = ServiceLocator.getBean("agileUserProfileService") as AgileUserProfileService


val sprintIssuesService: SprintIssuesService
    get() = ServiceLocator.getBean("sprintIssuesService") as SprintIssuesService
