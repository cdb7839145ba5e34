package jetbrains.youtrack.agile.rest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.profile.AgileUserProfileService
import jetbrains.youtrack.agile.sprint.SprintIssuesService

val agileProfileService: AgileUserProfileService
    get() {val service: AgileUserProfileService = ServiceLocator.getBean("agileUserProfileService") as AgileUserProfileService
        return service }


val sprintIssuesService: SprintIssuesService
    get() {val service: SprintIssuesService = ServiceLocator.getBean("sprintIssuesService") as SprintIssuesService
        return service}
