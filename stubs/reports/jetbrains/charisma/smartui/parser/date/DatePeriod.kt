// Stand-in for the YouTrack tracker: reports (a period of time, from and to in milliseconds, both inclusive)
package jetbrains.charisma.smartui.parser.date

interface DatePeriod {
    val from: Long
    val to: Long
}

open class RangeDatePeriod(override val from: Long, override val to: Long) : DatePeriod
