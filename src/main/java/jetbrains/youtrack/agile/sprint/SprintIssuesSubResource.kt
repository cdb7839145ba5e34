/*
 * Exposes a sprint's issues as a REST child-link sub-resource. Each element is served by a local
 * ElementResource. Adding an issue first runs the inherited doApply. The sprint board's swimlane
 * logic then decides whether the added issue also needs its row issues placed on the board.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.row.addRowIssuesToBoardIfRequired
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class SprintIssuesSubResource(private val meta: MetaData<Sprint, Collection<Issue>>,
                              private val parent: Sprint,
                              private val property: KMutableProperty1<Sprint, Collection<Issue>>,
                              entity: Entity,
                              superProperty: KProperty1<Sprint, Collection<Issue>>,
                              superMeta: MetaData<Sprint, Collection<Issue>>
) : ChildLinkSequenceResource<Sprint, Issue>(entity, superProperty, superMeta), XodusEntityFinder<Sprint, Issue> {

    /**
     * A fresh ElementResource is built for each requested issue. It is declared locally because
     * nothing outside this method uses it.
     */
    override fun getElementResource(element: Issue): Any {
        class ElementResource(private val element: Issue,
                              entity: Entity,
                              parentResource: ChildLinkSequenceResource<Sprint, Issue>,
                              elementMeta: MetaData<Sprint, Collection<Issue>>)
            : ChildLinkSequenceElementResource<Sprint, Issue>(entity, parentResource, elementMeta), DelegateBasedSubResourceGetter<Issue> {
        }

        // The issue is passed both as the element and as the gap Entity, which compiles only
        // because Issue is itself an Entity.
        return ElementResource(element, element, this, meta)
    }

    override fun doApply(entity: Issue): Issue {
        // The base class applies the change first. The swimlane check below works on the issue it
        // returns, not on the argument.
        val result= super.doApply(entity)
        val xdSprint = parent.xdEntity
        val asSwimlane = xdSprint.agile.swimlaneSettingsLogic
                .asSwimlane(result.xdEntity, xdSprint, null)

        // A non-null swimlane result for the added issue triggers adding that swimlane's row
        // issues to the sprint, when required.
        if (asSwimlane != null) {
            addRowIssuesToBoardIfRequired(parent, asSwimlane)
        }
        return result
    }
}
