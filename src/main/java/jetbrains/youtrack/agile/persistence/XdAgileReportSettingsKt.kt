/*
 * Adds a time-tracking check to boards, answered by the legacy settings implementation.
 */
@file:JvmName("XdAgileReportSettingsKt")

package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.agile.common.persistence.AgileReportSettingsImpl

val XdAgile.canUseTimeTracking: Boolean
    get() = AgileReportSettingsImpl.canUseTimeTrackingForAgile(entity)
