/*
 * Looks up the issue boards provider bean by name on each access.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.springframework.configuration.runtime.ServiceLocator

val issueBoardsProvider: IssueBoardsProviderImpl
    get() = ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProviderImpl
