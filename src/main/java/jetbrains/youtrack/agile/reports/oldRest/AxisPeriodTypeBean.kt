/*
 * Describes a period-valued chart axis for XML output, named after the period field type. Its
 * working-hours and working-days settings and its four localized labels are all read once during
 * construction, so each bean reflects the time-tracking settings and locale in effect when it was
 * created.
 */
package jetbrains.youtrack.agile.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.timetracking.periodField.periodFieldType

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisPeriodTypeBean")
class AxisPeriodTypeBean : AxisTypeBean(periodFieldType.name) {

    @XmlElement(name = "hoursADay")
    val hoursADay: Int = timeTrackingProvider.hoursADay

    @XmlElement(name = "daysAWeek")
    val daysAWeek: Int = timeTrackingProvider.daysAWeek

    @XmlElement(name = "w")
    val w: String = localizer.localizedMsg("TimeTracking.w")

    @XmlElement(name = "d")
    val d: String = localizer.localizedMsg("TimeTracking.d")

    @XmlElement(name = "h")
    val h: String =  localizer.localizedMsg("TimeTracking.h")

    @XmlElement(name = "m")
    val m: String =  localizer.localizedMsg("TimeTracking.m")
}
