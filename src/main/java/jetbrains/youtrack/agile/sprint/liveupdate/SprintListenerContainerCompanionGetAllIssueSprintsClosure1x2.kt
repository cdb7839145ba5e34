/*
 * Holds a property reference that reads the projects of an XdAgile, usable as a function.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.youtrack.agile.persistence.XdAgile

import kotlin.reflect.KProperty1

internal val SprintListenerContainerCompanionGetAllIssueSprintsClosure1x2: KProperty1<XdAgile, *> = XdAgile::projects
