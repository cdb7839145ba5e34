/*
 * Supplies the sub-resource that serves a sprint's issue collection.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

object SprintIssuesResourceFactory : ResourceFactory<Sprint, Collection<Issue>> {

    override fun getSubResourceForEntity(parent: Sprint,
                                         property: KMutableProperty1<Sprint, Collection<Issue>>,
                                         meta: MetaData<Sprint, Collection<Issue>>): Any {
        // A new sub-resource is built on every call; this singleton keeps no state of its own.
        return SprintIssuesSubResource(meta, parent, property, parent, property, meta)
    }
}
