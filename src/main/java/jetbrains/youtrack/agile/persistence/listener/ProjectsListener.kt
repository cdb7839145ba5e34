/*
 * Renames the matching swimlane value on agile boards with attribute-based swimlanes when a
 * project's short name changes. It finds those boards, keeps the ones that include the project,
 * and renames the first value that matches the old short name.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class ProjectsListener : AgileEntityListener<XdProject> {

    override val entityType: XdEntityType<XdProject> = XdProject

    // Keeps attribute-based swimlane values in sync when a project's short name changes
    override fun updatedAsync(old: XdProject, current: XdProject) {
        val oldName = old.shortName
        val newName = current.shortName

        // Unchanged short names return before any query runs.
        if (oldName == newName) {
            return
        }

        // Each board that owns attribute-based swimlane settings appears once.
        val agileQuery = XdAttributeBasedSwimlaneSettings.all().mapDistinct(XdAttributeBasedSwimlaneSettings::parent)

        for (agile in agileQuery.query(XdAgile::projects contains old).asIterable()) {
            // The cast relies on the board's swimlane settings being the attribute-based settings
            // it was reached through.
            val settings = agile.swimlaneSettings as XdAttributeBasedSwimlaneSettings
            // Only the first match is renamed, for example "ABC" becomes "XYZ". A board with no
            // match is left unchanged.
            val value = settings.values.query(XdAttributeValue::name eq oldName).firstOrNull()
            if (value != null) {
                value.name = newName
            }
        }
    }
}
