/*
 * Wraps one stored attribute value of an attribute-based swimlane setup for the REST layer,
 * reaching its agile board through the parent settings wrapper or through the stored entity's
 * parent chain. Issue filtering is handed to the board's attribute-based settings logic. Updates
 * either validate and fill a freshly created value or refresh an existing one. Project matching
 * uses either the project short name or the project's copy of the swimlane field.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.AttributeBasedSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

class SwimlaneEntityAttributeValue : DatabaseAttributeValue(), SwimlaneAttributeValue, IEntityContainer<Entity> {

    override var name: String? by string()

    var parent : AttributeBasedSwimlaneSettings? by nullableDelegate {
        parent_many_wrapper(AttributeBasedSwimlaneSettings::class.java, AttributeBasedSwimlaneSettings::values)
    }

    override val xdEntity: XdAttributeValue get() = entity.toXd()

    override val isResolved: Boolean get() = false

    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings get() = xdEntity.parent

    /**
     * Needs a parent settings object with a field; an unset parent throws here.
     */
    override val presentation: String?
        get() = predefinedFieldAwarePresentation(this, agileEntity, parent!!.field)

    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = parent!!.parent!!.xdEntity

    @get:JsonIgnore
    override val wrappedEntity: Entity?
        get() = entity

    @get:JsonIgnore
    override val entityLocalId: Long
        get() = entity.id.localId

    /**
     * The board's swimlane logic must be attribute-based, or the cast throws ClassCastException.
     */
    override fun filterIssues(issues: XdQuery<XdIssue>) = issues query (agileEntity.swimlaneSettingsLogic as AttributeBasedSettingsLogic).createFilterNode(xdEntity)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // A new value copies the name, then either must resolve to an existing field value on the
        // board when the field has no custom field prototype, or is built as a new bundle value.
        if (entity.isNew) {
            that as SwimlaneEntityAttributeValue
            apply(that, SwimlaneEntityAttributeValue::name)
            if (field.customFieldPrototype == null) {
                val agile = xdEntity.parent.parent
                if (agile.getFieldValueByName(field, that.name!!) == null) {
                    throw ForbiddenException("Can't create value")
                }
            } else {
                newBundleValue(that)
            }
        } else {
            // follow the new presentation only while the name hasn't been customized
            val shouldUpdateName = name == presentation
            updateValue(that)
            if (shouldUpdateName &&  that.provides(SwimlaneEntityAttributeValue::presentation)) {
                name = (that as SwimlaneEntityAttributeValue).presentation
            }
        }
    }

    override fun matchesProject(project: XdProject): Boolean {
        // With the predefined project filter field, the name holds a project short name.
        if (swimlaneSettings.filterField == predefinedFieldProject) return project.shortName == name

        val field = swimlaneSettings.field!!

        // A project without this field never matches; otherwise the field must accept the name as
        // a value.
        val projectField = field.getProjectCustomField(project)
        if (projectField != null)
            return projectField.canSetValueString(name!!)
        return false
    }

    override fun doFind(): SwimlaneAttributeValue {
        return find()
    }


}
