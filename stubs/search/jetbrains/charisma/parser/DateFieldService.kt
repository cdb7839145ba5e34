// Stand-in for the YouTrack tracker's search and commands: values of date fields.
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.simple.date.DatePeriodFieldValue
import jetbrains.charisma.customfields.simple.date.ParserDateField
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue

object DateFieldService {
    /** The value a date field filters the issues of [period] by. */
    fun createDatePeriodFieldValue(period: DatePeriod): IFieldValue<DatePeriod> = DatePeriodFieldValue(period)

    fun getValue(issue: XdIssue, field: IField): Long? = (field as ParserDateField).getValue(issue)
}

val dateFieldService get() = DateFieldService
