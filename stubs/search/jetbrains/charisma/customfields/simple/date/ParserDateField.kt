// Stand-in for the YouTrack tracker's search and commands: fields whose values are moments (created, resolved date, date custom fields).
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.smartui.keyword.HostField
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A date field, read by [getValue]; it filters by periods (no date is written in queries). */
open class ParserDateField(name: () -> String, private val getter: (XdIssue) -> Long?) : HostField(name) {
    fun getValue(issue: XdIssue): Long? = getter(issue)

    override fun sortKey(issue: Entity) = getter(issue.toXd())

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        val period = (value as? DatePeriodFieldValue)?.fieldValue ?: return false
        return getter(issue.toXd())?.let { it in period.from..period.to } ?: false
    }

    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity> =
        XdIssue.all().asSequence().map { it.entity }.filter { matchesIssue(it, value, context, me) }.toList()

    override fun matchesHasField(issue: Entity, context: IContext, me: Entity?) = getter(issue.toXd()) != null
}

class DatePeriodFieldValue(period: DatePeriod) : BaseFieldValue<DatePeriod>(period, "${period.from} .. ${period.to}", "period", 0)
