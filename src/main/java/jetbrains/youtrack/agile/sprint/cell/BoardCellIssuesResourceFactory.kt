package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

// The issues of a board cell: adding one moves it into the cell (see IBoardCellIssues.add), removing takes it off the sprint
object BoardCellIssuesResourceFactory : ResourceFactory<BoardCell, Collection<Issue>> {

    override fun getSubResourceForEntity(parent: BoardCell,
                                         property: KMutableProperty1<BoardCell, Collection<Issue>>,
                                         meta: MetaData<BoardCell, Collection<Issue>>): Any {
        return ChildLinkSequenceResource<BoardCell, Issue>(parent, property, meta)
    }
}
