/*
 * Fetches the sprintLogicProvider bean from ServiceLocator on every access.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.springframework.configuration.runtime.ServiceLocator

val sprintLogicProvider: SprintLogicProviderImpl
  get() = ServiceLocator.getBean("sprintLogicProvider") as SprintLogicProviderImpl
