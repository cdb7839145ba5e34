/*
 * Supplies a factory for a property delegate that reads an Agile's swimlane settings as a child
 * entity linked through SwimlaneSettings::parent. Each read passes the raw stored value through
 * swimlaneSettingsWrappers before returning it.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import kotlin.reflect.KProperty

internal object AgileSwimlaneSettingsClosure2 : () -> ChildWrapper<Agile, SwimlaneSettings> {
  override fun invoke() : ChildWrapper<Agile, SwimlaneSettings> {
    return object : ChildWrapper<Agile, SwimlaneSettings>(SwimlaneSettings::class.java, SwimlaneSettings::parent, LinkMetaData(factory = ChildEntityResourceFactory())) {
      override fun getValue(thisRef: Agile, property: KProperty<*>): SwimlaneSettings? {
        // Reads return the wrapped form rather than the raw stored value.
        return swimlaneSettingsWrappers.wrapSwimlaneSettings(getRawValue(property, thisRef)) 
      }
    }
  }
}
