/*
 * Wraps an attribute value name together with its board and filter field as an Entity exposing
 * AttributeValue. agileEntity, field and id throw if the matching constructor argument was null.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.parser.IField

open class AvailableAttributeValue(override val name: String? = null,
                                   private val agile: Agile? = null,
                                   private val filterField: IField? = null) : Entity(), AttributeValue {
  /**
   * Uses the presentation from AttributeValue's default implementation.
   */
  override val presentation get() = super<AttributeValue>.presentation

  override val agileEntity get() = agile!!.xdEntity

  override val field get() = filterField!!

  val id: String
    get() = name!!
}
