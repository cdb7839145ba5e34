package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

/**
 * Exposes the issue-side sprints link, the opposite end of XdSprint.issues, as a property
 * reference.
 */
internal val XdSprintIssuesClosure2: KProperty1<XdIssue, XdMutableQuery<XdSprint>> = XdIssue::sprints
