/*
 * Holds a mutable property reference to XdAgile's isExplicit flag, so callers can read or write
 * it.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.youtrack.agile.persistence.XdAgile

import kotlin.reflect.KMutableProperty1

internal val SprintListenerContainerCompanionGetAllIssueSprintsClosure1x3: KMutableProperty1<XdAgile, Boolean> = XdAgile::isExplicit
