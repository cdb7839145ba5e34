/*
 * Top-level accessors that look up shared beans by name through ServiceLocator and cast them to
 * the expected types. Each access does a fresh lookup, so a bean of another type throws
 * ClassCastException at the point of use.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.common.persistence.AgileCache
import jetbrains.youtrack.agile.common.persistence.DefaultAgileTemplate
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer

val swimlaneSettingsWrappers: SwimlaneSettingsWrappers get() = ServiceLocator.getBean("swimlaneSettingsWrapperCollection") as SwimlaneSettingsWrappers

val sprintListenerContainer: SprintListenerContainer get() = ServiceLocator.getBean("sprintListenerContainer") as SprintListenerContainer

/**
 * A function rather than a property, but it does the same named lookup on every call.
 */
fun getDefaultAgileTemplate() : DefaultAgileTemplate = ServiceLocator.getBean("defaultAgileTemplate") as DefaultAgileTemplate

val agileCache: AgileCache get() = ServiceLocator.getBean("agileCache") as AgileCache
