/*
 * Presents issue-based swimlane settings as a resource entity whose state lives in the persistent
 * XdIssueBasedSwimlaneSettings reached through entity. Swimlane values come from a one-way
 * delegate that builds a SwimlaneValuesCollection over this object, and the default card type is
 * stored as a name and rebuilt on read. updateFrom copies the base settings first, then resolves
 * field from the incoming settings and copies values and default card type.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.FilterFieldLink
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class IssueBasedSwimlaneSettings : SwimlaneSettings() {

    companion object {
        val ISSUES = "Issue"
        /**
         * Read from the subtask link type on every access; the cast throws if that property is not
         * a String.
         */
        val CHILD_TO_PARENT_LINK_ID: String
            get() = issueLinkTypeAux.subtask.getProperty("targetToSourceAssociationName") as String
    }

    override val xdEntity: XdIssueBasedSwimlaneSettings
        get() = entity.toXd()

    override var field: FilterField by delegate {
        FilterFieldLink(name = "field")
    }

    var values: Collection<SwimlaneValue> by delegate {
        OneWayDelegateImpl<IssueBasedSwimlaneSettings, SwimlaneValue>(
            { source, _, _ -> SwimlaneValuesCollection(source) },
            SwimlaneValue::class,
            LinkMetaData(resourceFactory = SwimlaneValuesResourceFactory())
        )
    }

    var defaultCardType: SwimlaneValue? by nullableDelegate {
        object : PropertyDelegate<IssueBasedSwimlaneSettings, SwimlaneValue>(
            PropertyMetaData(null, DefaultTaskTypeResourceFactory())
        ) {
            override fun getValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>): SwimlaneValue? {
                // Only a name is stored; it is wrapped as a SwimlaneValue owned by this settings
                // object, or null when unset.
                return thisRef.xdEntity.defaultCardType?.let { SwimlaneValue(it, thisRef) }
            }

            override fun setValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>, value: SwimlaneValue?) {
                // Writing null clears the stored default card type name.
                thisRef.xdEntity.defaultCardType = value?.name
            }
        }
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // Smart cast: an incoming entity of another type throws ClassCastException here.
        that as IssueBasedSwimlaneSettings
        // the field is resolved from the incoming settings
        apply(that, IssueBasedSwimlaneSettings::field) { that.field.find() }
        apply(that, IssueBasedSwimlaneSettings::values)
        apply(that, IssueBasedSwimlaneSettings::defaultCardType)
    }
}
