package jetbrains.youtrack.agile.persistence.parser

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looks up the sprint field type bean by name, once, at first use.
 */
val sprintFieldType = ServiceLocator.getBean("sprintFieldType") as SprintFieldType
