/*
 * Builds the REST sub-resource that exposes a board's swimlane rows as a child collection. The
 * resource reads and changes the rows through the given board property. Creating a row adds it to
 * that collection and ties it to the board's sprint entity. Applying a row also runs
 * addRowIssuesToBoardIfRequired for the board's sprint, and deleting a row removes the stored row
 * that has the same id. Each single row gets an element resource that forwards deeper URL paths to
 * delegate-based lookup.
 */
package jetbrains.youtrack.agile.sprint.row

import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Board
import kotlin.reflect.KMutableProperty1

object BoardSwimlanesResourceFactory : ResourceFactory<Board, Collection<BoardRow>> {
    override fun getSubResourceForEntity(parent: Board,
                                         property: KMutableProperty1<Board, Collection<BoardRow>>,
                                         meta: MetaData<Board, Collection<BoardRow>>): Any {
        return object : ChildEntitySequenceResource<Board, BoardRow>(parent, property, meta), EntityCreator<BoardRow> {
    
            override fun doApply(entity: BoardRow): BoardRow {
                val row = super.doApply(entity)
                // The board must have a sprint: if it is null, the !! throws before any issues are
                // added.
                addRowIssuesToBoardIfRequired(parent.sprint!!, row)
                return row
            }
    
            /**
             * Left empty because the row is linked to its parent in doCreate, by adding it to the
             * board's collection and setting _sprint.
             */
            override fun setParent(entity: BoardRow) {}
            
            override fun doCreate(entity: BoardRow): BoardRow {
                val res = super.doCreate(entity)
                (property.get(parent) as MutableCollection<BoardRow>).add(res)
                res._sprint = parent.sprint!!.xdEntity
                return res
            }
            
            override fun doDelete(entity: BoardRow) {
                // Matches by id rather than by instance, and firstOrNull yields null when no row
                // has that id, which is why the cast below uses a nullable element type.
                val element = property.get(parent).firstOrNull { it.id == entity.id }
                (property.get(parent) as MutableCollection<BoardRow?>).remove(element)
            }
            
            override fun getElementResource(element: BoardRow): Any {
                
                return object : ChildEntitySequenceElementResource<Board, BoardRow>(element, this, meta),
                        DelegateBasedSubResourceGetter<BoardRow> {
                    @Path("{path}")
                    override fun getSubResource(@PathParam("path") path: String): Any {
                        return super<DelegateBasedSubResourceGetter>.getSubResource(path)
                    }
                }
            }
        }
    }
}
