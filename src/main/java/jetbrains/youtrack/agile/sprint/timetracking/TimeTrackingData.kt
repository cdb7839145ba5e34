package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.youtrack.persistent.XdIssue

// Estimation and spent-time totals of the cards of a board, a row or a column; T is the type of the board's estimation values
class TimeTrackingData<T : Number>(private val accessor: TimeTrackingDataAccessor<T>) {
    var estimation: T = accessor.zero
        private set

    // minutes of the cards' work items
    var spentTime: Float = 0f
        private set

    fun addIssue(issue: XdIssue) {
        estimation = accessor.sum(estimation, accessor.getEstimation(issue))
        spentTime += accessor.getSpentTime(issue)
    }

    fun add(other: TimeTrackingData<*>) {
        @Suppress("UNCHECKED_CAST")
        estimation = accessor.sum(estimation, other.estimation as T)
        spentTime += other.spentTime
    }
}
