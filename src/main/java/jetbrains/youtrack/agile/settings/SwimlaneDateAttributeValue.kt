/*
 * Adapts a wrapped DateAttributeValue to SwimlaneAttributeValue, taking id, name, settings and
 * issue filtering from it and the board from the settings' parent.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.DateAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery

class SwimlaneDateAttributeValue(private val value: DateAttributeValue? = null) : DelegateProvider<SwimlaneDateAttributeValue>(), SwimlaneAttributeValue {
    /**
     * Needs a non-null value; with the null default, this and the other !! reads throw
     * NullPointerException.
     */
    override val id: String get() = value!!.id.toString()
    override val name: String? get() = value!!.name
    /**
     * Left out of Jackson output.
     */
    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = swimlaneSettings.parent
    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings get() = value!!.settings

    override fun filterIssues(issues: XdQuery<XdIssue>) = value!!.filterIssues(issues)

    override fun matchesProject(project: XdProject): Boolean {
        // No field means no match; otherwise the field must have a custom field in this project.
        val field = swimlaneSettings.field ?: return false
        return field.getProjectCustomField(project) != null
    }

    /**
     * Resolves to itself with no backing Entity; entityLocalId reuses the value's id.
     */
    override fun doFind() = this
    override val wrappedEntity: Entity? get() = null
    override val entityLocalId: Long get() = value!!.id
}
