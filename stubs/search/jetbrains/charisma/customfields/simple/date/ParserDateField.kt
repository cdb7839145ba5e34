// Stand-in for the YouTrack tracker's search and commands: fields whose values are moments (created, resolved date, date custom fields).
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.timezone
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/** A date field, read by [getValue]; it filters by periods: in queries a day, as `2026-12-01` or `today` (in the user's time zone). */
open class ParserDateField(name: () -> String, private val getter: (XdIssue) -> Long?) : HostField(name) {
    fun getValue(issue: XdIssue): Long? = getter(issue)

    override fun findValues(name: String, projects: Collection<Entity>): List<IFieldValue<*>> {
        val zone = loggedInUserOrNull?.toXd<XdUser>()?.timezone() ?: DateTimeZone.getDefault()
        val day = if (name.equals("today", ignoreCase = true)) LocalDate.now(zone)
            else if (name.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) runCatching { LocalDate.parse(name) }.getOrNull() ?: return emptyList()
            else return emptyList()
        val start = day.toDateTimeAtStartOfDay(zone)
        return listOf(DatePeriodFieldValue(RangeDatePeriod(start.millis, start.plusDays(1).millis - 1), name))
    }

    override fun sortKey(issue: Entity) = getter(issue.toXd())

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        val period = (value as? DatePeriodFieldValue)?.fieldValue ?: return false
        return getter(issue.toXd())?.let { it in period.from..period.to } ?: false
    }

    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity> =
        XdIssue.all().asSequence().map { it.entity }.filter { matchesIssue(it, value, context, me) }.toList()

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity?) = getter(issue.toXd()) != null
}

class DatePeriodFieldValue(period: DatePeriod, name: String = "${period.from} .. ${period.to}") : BaseFieldValue<DatePeriod>(period, name, "period", 0)
