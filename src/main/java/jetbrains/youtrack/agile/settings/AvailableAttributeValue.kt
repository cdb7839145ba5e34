package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.parser.IField

open class AvailableAttributeValue(private val name: String? = null,
                                   private val agile: Agile? = null,
                                   private val filterField: IField? = null) : Entity(), AttributeValue {
  override fun getName() = name

  override fun getPresentation() = super<AttributeValue>.getPresentation()

  public override fun getAgileEntity() = agile!!.xdEntity

  override fun getField() = filterField!!

  val id: String
    get() = getName()!!
}
