/*
 * A read-only reflective reference to XdAgile's projects property that reports its name, a getter
 * signature returning a mutable query, and XdAgile as owner.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.XdAgile

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileSettingsChangeListenerUpdatedSyncClosure : PropertyReference1() {
  override val name: String
    get() = "projects"

  override fun getSignature(): String {
    return "getProjects()Lkotlinx/dnq/query/XdMutableQuery;"
  }

  override fun getOwner(): KDeclarationContainer {
    return Reflection.getOrCreateKotlinClass(XdAgile::class.java)
  }

  /**
   * Any receiver that is not an XdAgile throws ClassCastException.
   */
  override fun get(receiver: Any?): Any? {
    return (receiver as XdAgile).projects
  }
}
