/*
 * Binds a date-range swimlane to an issue custom field. Placing an issue in a lane writes that
 * lane's date into the field, and orphaning clears the field. Orphans are found as issues with no
 * stored value in the field. Both kinds of write go through setValue, which checks update rights
 * first and skips issues whose project lacks the field.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

open class DateCustomFieldSettingsLogic (settings: XdAttributeBasedSwimlaneSettings) : DateFieldSettingsLogic(settings, SmartDateAttributeProvider(settings)) {
    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        val field = settings.field ?: return null
        val projectCustomField = field.getProjectCustomField(issue.project) ?: return null
        // A message comes back only when the field exists in the issue's project but the user
        // cannot update it; null means nothing blocks orphaning.
        return if (!projectCustomField.isAccessibleInIssue(Operation.UPDATE, issue)) {
            Localization.cantEditField.invoke(issue.idReadable)
        } else null
    }

    override fun getValue(issue: XdIssue): Long? = settings.field?.getValue(issue) as Long?

    private fun setValue(issue: XdIssue, newValue: Long?) {
        assertCanUpdateField(settings, issue)
        val field = settings.field
        if (field?.getProjectCustomField(issue.project) != null) {
            field.setValue(issue, newValue)
        }
    }

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        // The provider maps the lane id to a date value, and that value's timestamp is stored in
        // the field.
        setValue(issue, getAttributeProvider().fromId(swimlaneId).value)
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        setValue(issue, null)
    }

    override fun filterOrphans(issues: XdQuery<out XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        val field = settings.field!!
        return issues.query(PropertyEqual(field.id, null))
    }
}
