package jetbrains.youtrack.agile.settings

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.common.persistence.AgileCache
import jetbrains.youtrack.agile.common.persistence.DefaultAgileTemplate
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer

fun getSwimlaneSettingsWrappers(): SwimlaneSettingsWrappers = ServiceLocator.getBean("swimlaneSettingsWrapperCollection") as SwimlaneSettingsWrappers

fun getSprintListenerContainer() : SprintListenerContainer = ServiceLocator.getBean("sprintListenerContainer") as SprintListenerContainer

fun getDefaultAgileTemplate() : DefaultAgileTemplate = ServiceLocator.getBean("defaultAgileTemplate") as DefaultAgileTemplate

fun getAgileCache() : AgileCache = ServiceLocator.getBean("agileCache") as AgileCache
