/*
 * Lets callers map a raw stored swimlane-settings entity to its attribute-based typed view, keyed
 * by a type name.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase

class AttributeBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {
    /**
     * The type key is taken from the persistence class, not from the wrapped view class.
     */
    override fun getType(): String = XodusDatabase.getName(AttributeBasedSwimlaneSettingsImpl::class.java)

    override fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings {
        return XodusDatabase.wrap(AttributeBasedSwimlaneSettings::class.java, settings)
    }
}
