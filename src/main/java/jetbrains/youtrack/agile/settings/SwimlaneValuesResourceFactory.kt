/*
 * Provides the REST sub-resource for the swimlane values collection of an issue-based swimlane
 * settings object. Create and replace read the collection through the given property, build a
 * fresh SwimlaneValue bound to the parent from the incoming name, and add it in place.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.exception.require

import kotlin.reflect.KMutableProperty1

class SwimlaneValuesResourceFactory(): ResourceFactory<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>> {
    override fun getSubResourceForEntity(parent: IssueBasedSwimlaneSettings, property: KMutableProperty1<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>>, meta: MetaData<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>>): Any {
        return object : ChildEntitySequenceResource<IssueBasedSwimlaneSettings, SwimlaneValue>(parent, property, meta){
            override fun getElementResource(element: SwimlaneValue): Any {
                return object : BaseSwimlaneValueResource(element, parent){
                    /**
                     * Replacing removes the old element first. A null value leaves it removed and
                     * returns null; otherwise a copy carrying only the name is added.
                     */
                    override fun doSet(value: SwimlaneValue?): SwimlaneValue? {
                        // The cast assumes the collection behind the property can be modified in
                        // place.
                        @Suppress("UNCHECKED_CAST")
                        val values = property.get(parent) as MutableCollection<SwimlaneValue>
                        values.remove(element)
                        return if (value!=null) {
                            require(value, SwimlaneValue::name)
                            val v = SwimlaneValue(value.name, parent)
                            values.add(v)
                            v
                        } else null
                    }
                }
            }

            /**
             * Only the name is taken from the incoming entity; the stored value is bound to
             * parent.
             */
            override fun doCreate(entity: SwimlaneValue): SwimlaneValue {
                require(entity, SwimlaneValue::name)
                val v = SwimlaneValue(entity.name, parent)
                @Suppress("UNCHECKED_CAST")
                (property.get(parent) as MutableCollection<SwimlaneValue>).add(v)
                return v
            }

            override fun doDelete(entity: SwimlaneValue) {
                // intentionally left empty
            }
        }
    }
}
