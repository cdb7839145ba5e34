/*
 * Lets issue-based swimlane settings be found by type: getType names the persistent implementation
 * class, and wrapSwimlaneSettings wraps a raw Xodus entity as IssueBasedSwimlaneSettings.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase

class IssueBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {

    override fun getType() = XodusDatabase.getName(IssueBasedSwimlaneSettingsImpl::class.java)
    override fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings {
        return XodusDatabase.wrap(IssueBasedSwimlaneSettings::class.java, settings)
    }
}
