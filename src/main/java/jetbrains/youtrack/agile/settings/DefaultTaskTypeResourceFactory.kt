/*
 * Exposes a non-null swimlane value stored on issue-based swimlane settings as a sub-resource
 * whose writes go straight back into that settings property. An unset value is reported as not
 * found.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.NotFoundException

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.Localization

import kotlin.reflect.KMutableProperty1

class DefaultTaskTypeResourceFactory : ResourceFactory<IssueBasedSwimlaneSettings, SwimlaneValue> {
    override fun getSubResourceForEntity(parent: IssueBasedSwimlaneSettings,
                                         property: KMutableProperty1<IssueBasedSwimlaneSettings, SwimlaneValue?>,
                                         meta: MetaData<IssueBasedSwimlaneSettings, SwimlaneValue>): Any {
        val value = property.get(parent)
        if (value != null) {
            // The anonymous resource keeps the captured parent and property, so doSet writes the
            // new value back through the same property and returns it unchanged, null included.
            return object : BaseSwimlaneValueResource(value, parent) {
                override fun doSet(value: SwimlaneValue?): SwimlaneValue? {
                    property.set(parent, value)
                    return value
                }
            }
        } else {
            throw NotFoundException(Localization.cantFindEntity())
        }
    }
}
