/*
 * Swimlanes keyed on a predefined date field whose value comes from the date field service, with
 * an OnlyPastDateAttributeProvider. Issues can't be moved between swimlanes or into the orphan
 * row, so both moves throw BadRequestException.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.BadRequestException
import jetbrains.charisma.parser.getDateFieldService
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

open class DatePredefinedFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) :
        DateFieldSettingsLogic(settings, OnlyPastDateAttributeProvider(settings)) {

    override fun getValue(issue: XdIssue): Long? {
        // The field to read is settings.filterField.
        return getDateFieldService().getValue(issue, settings.filterField)
    }

    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        // Always returns a localized message, never null.
        return getLocalizer().localizedMsg("DatePredefinedFieldSettingsLogic.Cant_make_orphan")
    }

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        throw BadRequestException("Can't change issue value")
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        throw BadRequestException("Can't make uncategorized")
    }

    /**
     * You can't move issue to orphans.
     */
    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        // Ignores the incoming query and sprint and returns an empty query, so no issue is
        // filtered in as an orphan.
        return XdIssue.emptyQuery()
    }
}
