/*
 * Exposes XdIssue's project property as a reflective mutable property reference. Its name, JVM
 * getter signature and owner class describe the property, while get and set cast the receiver to
 * XdIssue and read or write project.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileSettingsChangeListenerUpdateIssuesClosure2x1x1 : MutablePropertyReference1() {
  override val name: String
    get() = "project"

  override fun getSignature(): String {
    return "getProject()Ljetbrains/youtrack/persistent/XdProject;"
  }

  override fun getOwner(): KDeclarationContainer {
    return Reflection.getOrCreateKotlinClass(XdIssue::class.java)
  }

  override fun get(receiver: Any?): Any? {
    return (receiver as XdIssue).project
  }

  /**
   * A null value fails the non-null assertion, so project can't be cleared through this reference;
   * a receiver that isn't an XdIssue fails the cast.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as XdIssue).project = (value as XdProject?)!!
  }
}
