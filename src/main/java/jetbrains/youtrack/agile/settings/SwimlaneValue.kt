/*
 * Represents one swimlane value by its name, reaching the board and field through its owning
 * issue-based settings.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IField

open class SwimlaneValue(override val name: String? = null, private val swimlaneSettings: IssueBasedSwimlaneSettings? = null) :
    Entity(), AttributeValue {
    override val agileEntity: XdAgile get() = swimlaneSettings!!.parent!!.xdEntity
    /**
     * Throws when the value was created without a name.
     */
    val id: String get() = name!!
    override val field: IField get() = swimlaneSettings!!.field.baseField
}
