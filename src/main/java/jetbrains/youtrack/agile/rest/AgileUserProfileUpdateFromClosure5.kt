/*
 * Describes the mutable extendedColorCoding property of AgileUserProfile as a reflective property
 * object, giving its name, getter signature (Z marks a boolean return) and owner class, and
 * getting or setting it on a receiver.
 */
package jetbrains.youtrack.agile.rest

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileUserProfileUpdateFromClosure5 : MutablePropertyReference1() {
  public override val name: String
    get() = "extendedColorCoding"

  public override fun getSignature(): String = "getExtendedColorCoding()Z"

  public override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(AgileUserProfile::class.java)

  public override fun get(receiver: Any?): Any? {
    return (receiver as AgileUserProfile).extendedColorCoding
  }

  /**
   * A null or non-boolean value makes the cast throw.
   */
  public override fun set(receiver: Any?, value: Any?) {
    (receiver as AgileUserProfile).extendedColorCoding = (value as Boolean)
  }
}
