/*
 * Gives a sprint-tied report its issue query, its issue set and the date range it covers. The
 * query comes from the board's report settings. The issues are the sprint's reported issues for
 * that query, passed through filterCardSubtasks. datePeriod shifts the sprint bounds into the
 * board owner's time zone. When a sprint has neither bound, it uses a window of DEFAULT_SPRINT_LEN
 * ending on the day that contains now.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.timezone
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

interface XdSprintBasedReport {
    val sprint: XdSprint

    val issuesQuery: String?
        get() = sprint.agile.reportSettings.issuesQuery

    /**
     * Combines the sprint with the board-level issuesQuery through getSprintBasedQuery.
     */
    val effectiveQuery: String?
        get() = getSprintBasedQuery(sprint, this.issuesQuery)

    val issues: XdQuery<XdIssue>
        get() = filterCardSubtasks(sprint.getReportedIssues(this.issuesQuery), sprint)

    fun datePeriod(now: Long): DatePeriod {
        val ownerZone = sprint.agile.owner.timezone()

        val sprintStartInUTC = sprint.start
        val sprintFinishInUTC = sprint.finish

        val startInOwnerZone: Long
        val finishInOwnerZone: Long
        // The default window is used only when both bounds are missing.
        if (sprintStartInUTC == null && sprintFinishInUTC == null) {
            // The start is one millisecond after the day-finish value for the instant
            // DEFAULT_SPRINT_LEN before now. The finish is the day-finish value for now. Both are
            // computed in the owner's zone.
            startInOwnerZone = DateMath.getDateFinishInTimezone((DateTime(now) - SprintImpl.DEFAULT_SPRINT_LEN).millis, ownerZone) + 1L
            finishInOwnerZone = DateMath.getDateFinishInTimezone(now, ownerZone)
        } else {
            startInOwnerZone = DateMath.shiftTimeToZone(sprintStartInUTC, DateTimeZone.UTC, ownerZone)
            finishInOwnerZone = DateMath.shiftTimeToZone(sprintFinishInUTC, DateTimeZone.UTC, ownerZone)
        }

        return RangeDatePeriod(startInOwnerZone, finishInOwnerZone)
    }

    fun canReadThis(user: XdUser = loggedInUser.toXd<XdUser>()): Boolean {
        return sprint.agile.canViewAgileOnNewBoard
    }
}
