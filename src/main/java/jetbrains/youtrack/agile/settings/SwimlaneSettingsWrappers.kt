/*
 * Chooses a wrapper by the persistent entity's type string to build the SwimlaneSettings resource;
 * wrappers must be registered with setWrappers first.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity

class SwimlaneSettingsWrappers {
    val data = HashMap<String, SwimlaneSettingsWrapper>()

    fun wrapSwimlaneSettings(entity: Entity?): SwimlaneSettings? {
        if (entity == null) {
            return null
        }
        // An entity whose type has no registered wrapper makes the !! throw.
        return data[entity.type]!!.wrapSwimlaneSettings(entity)
    }

    fun setWrappers(wrappers: Collection<SwimlaneSettingsWrapper>) {
        wrappers.forEach {
            // A later wrapper with the same type replaces the earlier one.
            data[it.type] = it
        }
    }
}
