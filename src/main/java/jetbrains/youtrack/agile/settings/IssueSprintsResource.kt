/*
 * Adds a "sprints" sub-resource to issues: for a given issue it returns a sequence getter listing
 * the sprints the board provider reports for that issue, each wrapped as a Sprint and served with
 * its own sub-resources.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.plugins.IssueBoardsProvider
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

@org.springframework.stereotype.Component
open class IssueSprintsResource : PluginResource<Issue> {
    override val path = "sprints"

    /**
     * Looked up from the service locator on every access rather than injected.
     */
    val issueBoardsProvider: IssueBoardsProvider
        get() = ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProvider

    override fun invoke(item: Issue): Any = object : SequenceGetter<Sprint> {
        override val all: Sequence<Sprint>
            get() = issueBoardsProvider.getIssueSprints(item.entity).asSequence().map {
                XodusDatabase.wrap(Sprint::class.java, it)
            }

        override fun getElementResource(element: Sprint): Any = SingleValueWithSubResources(element)
    }
}
