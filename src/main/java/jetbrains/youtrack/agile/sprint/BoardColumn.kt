/*
 * Presents a stored agile column as a board column resource with its id, name, cells, time
 * tracking data and collapsed flag. The column never builds its own cells: reading cells makes the
 * board load them, and the board hands each one back through addCell. Time tracking data is loaded
 * lazily by reading cells first and then asking the board to load issues. filterIssues narrows an
 * issue query to the column's field values, and the collapsed flag reads and writes the stored
 * column entity directly.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.lazyLoadNullablePropertyDelegate
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

import kotlin.reflect.KProperty

open class BoardColumn(open val agileColumn: AgileColumn? = null, private val board: Board? = null) : DelegateProvider<BoardColumn>() {

  override val id: String
    get() = agileColumn!!.id

  open val presentation: String
    get() = agileColumn!!.presentation!!

  private var _cells: MutableCollection<BoardCell>? = null
  /**
   * Once _cells is set, later reads skip loading and return the same collection.
   */
  private val cellsDelegate = this.readOnlyDelegate {
    // the board fills the cells of all its columns through addCell
    if (_cells == null)
      board!!.loadCells()
    _cells as Collection<BoardCell>
  }.resource(ColumnCellResourceFactory)

  fun addCell(cell: BoardCell) {
    // The list is created on the first added cell, so a column the board never fills keeps _cells
    // null.
    if (_cells == null)
      _cells = ArrayList<BoardCell>()
    _cells!!.add(cell)
  }

  open val cells: Collection<BoardCell> by cellsDelegate


  private val timeTrackingDataDelegate = this.lazyLoadNullablePropertyDelegate {
    loadEstimateAndSpentTime(it)
  }
  var timeTrackingData: TimeTrackingData<*>? by timeTrackingDataDelegate

  // cells are loaded first, then the board loads the issues of its cells
  private fun loadEstimateAndSpentTime(it: BoardColumn) {
    it.cells
    it.board!!.loadIssues()
  }

  /**
   * Keeps only issues whose value of the board's column field has a name equal to one of this
   * column's field values.
   */
  fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> {
    val field = agileColumn!!.parent!!.field!!

    val associationId = field.associationId
    var nb: NodeBase? = null

    agileColumn!!.fieldValues.forEach {
      val filterNode = PropertyEqual("name", it.name)
      // Values named A, B and C give Or(C, Or(B, A)), so one match on any name is enough.
      nb = nb?.let { nb -> Or(filterNode, nb) } ?: filterNode

    }

    // The name conditions apply to the linked field value entity reached by associationId, not to
    // the issue itself.
    return issues.query(LinksEqualDecorator(associationId, nb, XdField.entityType))
  }


  private val collapsedDelegate = this.delegate {
    object : PropertyDelegate<BoardColumn, Boolean>() {
      override fun getValue(thisRef: BoardColumn, property: KProperty<*>): Boolean {
        return agileColumn!!.xdEntity.isCollapsed()
      }

      override fun setValue(thisRef: BoardColumn, property: KProperty<*>, value: Boolean) {
        agileColumn!!.xdEntity.setCollapsed(value)
      }
    }
  }
  var collapsed: Boolean by collapsedDelegate

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    // After the base update, the collapsed flag is copied from that, which writes it through to
    // the stored column.
    apply(this, that, BoardColumn::collapsed)
  }
}
