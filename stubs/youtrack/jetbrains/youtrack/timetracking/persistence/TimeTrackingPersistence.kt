// Stand-in for the YouTrack tracker: time tracking settings of projects and the work items (spent time) of issues.
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTimeTrackingSettings>("TimeTrackingSettings", LegacyStoreContainer)

    var enabled by xdBooleanProp()
    var estimate by xdLink0_1(XdCustomFieldPrototype)
    var spentTime by xdLink0_1(XdCustomFieldPrototype)
}

/** The project's time tracking settings, a link of the project. */
@get:JvmName("timeTrackingSettingsLink")
var XdProject.timeTrackingSettings: XdTimeTrackingSettings? by xdLink0_1<XdProject, XdTimeTrackingSettings>(XdTimeTrackingSettings)

/** The project's time tracking settings (disabled ones are made when it has none). */
fun XdProject.getTimeTrackingSettings(): XdTimeTrackingSettings =
    timeTrackingSettings ?: XdTimeTrackingSettings.new().also { timeTrackingSettings = it }

/** Time spent on an issue. */
class XdWorkItem(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkItem>("IssueWorkItem", LegacyStoreContainer)

    var issue by xdLink1(XdIssue)
    var author by xdLink0_1(XdUser)
    /** When the work was done. */
    var date by xdLongProp()
    var minutes by xdIntProp("duration")

    val duration: Float get() = minutes.toFloat()
}

val XdIssue.workItems: List<XdWorkItem>
    get() = XdWorkItem.all().asSequence().filter { it.issue == this }.toList()
