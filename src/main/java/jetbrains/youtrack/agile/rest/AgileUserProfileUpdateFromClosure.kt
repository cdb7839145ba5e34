/*
 * Describes the read-only visitedSprints property of AgileUserProfile as a reflective property
 * object, giving its name, getter signature and owner class, and reading it from a receiver.
 */
package jetbrains.youtrack.agile.rest

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileUserProfileUpdateFromClosure : PropertyReference1() {
  public override val name: String
    get() = "visitedSprints"

  public override fun getSignature(): String = "getVisitedSprints()Ljava/lang/Iterable;"

  public override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(AgileUserProfile::class.java)

  public override fun get(receiver: Any?): Any? {
    // A receiver that is not an AgileUserProfile makes the cast throw.
    return (receiver as AgileUserProfile).visitedSprints
  }
}
