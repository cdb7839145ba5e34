/*
 * Declares a swimlane value that comes from attribute-based swimlane settings. The board and field
 * are read from those settings' parent and filter field. Implementers supply the id, issue
 * filtering, project matching and lookup.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

interface SwimlaneAttributeValue : AttributeValue, IEntityContainer<Entity> {

    val swimlaneSettings: XdAttributeBasedSwimlaneSettings

    override val agileEntity: XdAgile
        get() = swimlaneSettings.parent
    override val field: IField
        get() = swimlaneSettings.filterField
    val id: String

    /**
     * Takes a query and returns a query, so the issue set is narrowed rather than loaded.
     */
    fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue>

    fun matchesProject(project: XdProject): Boolean

    fun doFind(): SwimlaneAttributeValue

}
