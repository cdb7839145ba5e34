package jetbrains.youtrack.agile.rest

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object AgileUserProfileUpdateFromClosure8 : MutablePropertyReference1() {
  public override val name: String
    get() = "additionalFieldsToShow"

  public override fun getSignature(): String = "getAdditionalFieldsToShow()I"

  public override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(AgileUserProfile::class.java)

  public override fun get(receiver: Any?): Any? {
    return (receiver as AgileUserProfile).additionalFieldsToShow
  }

  /**
   * Any Number is accepted and narrowed with toInt, so 2.9 is stored as 2 and a Long keeps only
   * its low 32 bits.
   */
  public override fun set(receiver: Any?, value: Any?) {
    (receiver as AgileUserProfile).additionalFieldsToShow = (value as Number).toInt()
  }
}
