/*
 * Exposes an agile board's column configuration as a REST resource backed by the board's own
 * database entity: the field whose values define the columns, the columns themselves, and two
 * read-only values computed from that field on every read. The warning flag and the list of
 * available values both start from the current field, so they reflect whatever `updateFrom` last
 * stored. `updateFrom` writes the field to the board first and only then reconciles the column
 * list.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.common.persistence.AgileExt
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.columnsCustomField
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

open class ColumnSettings : XdDatabaseEntity() {

  var field by directed(CustomField::class).by("statePrototype")

  var columns by child_many(AgileColumn::class, AgileColumn::parent, "agile").by("columnSettings").resource(AgileColumns)

  @Deprecated("We decided to drop this entirely, see JT-36433")
  @Suppress("unused", "DEPRECATION")
  var maxTasksPerColumn by integer()

  /**
   * True only when a field is set and its bundles are ambiguous for the board. For example, one
   * bundle used by two projects gives size 1 but usages 2, so the result is true. A null field
   * yields false.
   */
  val showBundleWarning by readOnlyDelegate<Boolean> {
    val field = field
    if (field != null) {
      with(categorizedFieldService.findCategorizedField(field.entity)!!) {
        val bundles = AgileExt.getAllBundles(this@ColumnSettings.entity, customFieldPrototype).asQuery(XdFieldBundle)
        if (bundles.size() > 1 || bundles.asSequence().any { it.usagesInProjects.size() > 1 }) {
          return@readOnlyDelegate true
        }
      }
    }
    false
  }

  open val availableColumnFields by readOnlyDelegate<Iterable<AvailableAttributeValue>> {
    // Both `field!!` calls throw if no column field is set, so this value is only readable once a
    // field exists. Each possible value visible to the logged-in user is wrapped together with the
    // board and the categorized field.
    val categorizedField = categorizedFieldService.findCategorizedField(field!!.entity)
    xdEntity.getPossibleValues(field!!.entity.toXd<XdCustomFieldPrototype>(), loggedInUser.toXd()).map {
      AvailableAttributeValue(it,
        XodusDatabase.wrap(Agile::class.java, entity), categorizedField)
    }
  }.resource(IterableValueResourceFactory())

  /**
   * Settings and board share one entity, so writes here land on the agile board.
   */
  override val xdEntity: XdAgile get() = entity.toXd()

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    // Runs only when the incoming object actually carried a field. The field is resolved to its
    // stored entity before being set as the board's columns field.
    if (that is ColumnSettings && that.provides(ColumnSettings::field)) {
      xdEntity.columnsCustomField = that.field!!.find().entity.toXd()
    }
    if (that is ColumnSettings && that.provides(ColumnSettings::columns)) {
      applyCollection(that, ColumnSettings::columns) { settings ->
        settings.columns.map {
          // Columns with an id already exist and are updated in place. Columns without one are
          // saved as new children of this settings entity.
          if (it.provides(AgileColumn::id)) {
            it.find().also { entity -> entity.updateFrom(it) }
          } else {
            it.saveChild(this, AgileColumn::parent).also {
              // Uses the size of `columns` read after `saveChild`, placing each new column last in
              // the order the client listed it.
              it.ordinal = columns.size - 1 // to save order of client declaration update
            }
          }
        }
      }
    }
  }

}
