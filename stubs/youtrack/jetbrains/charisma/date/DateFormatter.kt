// Stand-in for the YouTrack tracker: the date formats users may pick (by name).
package jetbrains.charisma.date

import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Bean "dateFormatter": date formats by name; an unknown name gets the default one. */
open class DateFormatter {
    private val formats = mapOf(
        "default" to "dd MMM yyyy",
        "iso" to "yyyy-MM-dd",
        "us" to "MM/dd/yyyy",
        "eu" to "dd.MM.yyyy"
    )

    fun getDateFormatterForName(name: String?): DateTimeFormatter =
        DateTimeFormat.forPattern(formats[name] ?: formats.getValue("default"))
}

val dateFormatter: DateFormatter get() = ServiceLocator.getBean("dateFormatter") as DateFormatter
