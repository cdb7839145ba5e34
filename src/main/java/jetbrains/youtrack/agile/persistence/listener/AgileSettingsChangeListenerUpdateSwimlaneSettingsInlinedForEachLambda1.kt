/*
 * A callback run on each XdAttributeValue it is given, pointing that value at the captured project
 * and swimlane settings.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.persistent.XdProject

import kotlin.jvm.internal.Lambda

internal class AgileSettingsChangeListenerUpdateSwimlaneSettingsInlinedForEachLambda1(private val project: XdProject, private val valueNames: Set<*>, private val swimlaneSettings: XdSwimlaneSettings) : Lambda<Unit>(1), (XdAttributeValue) -> Unit {
  override fun invoke(receiver: XdAttributeValue) {
    // Every value visited gets the same name, the project's short name.
    receiver.name = project.shortName
    // The cast throws ClassCastException unless the captured settings are attribute-based, so
    // callers must pass that subtype.
    receiver.parent = swimlaneSettings as XdAttributeBasedSwimlaneSettings
  }
}
