/*
 * Exposes a named custom-field bundle element as a REST attribute value and applies client edits
 * to the field bundles that hold it. An incoming Entity is first checked by asNamed. It then
 * either updates the matching element in every bundle (updateValue → isChanged → updateBundles) or
 * creates the element in each updatable bundle when no bundle has that name yet (newBundleValue).
 * Only properties the incoming entity provides are compared or copied, so properties it leaves out
 * keep their stored values.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.isValueEditable
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

import kotlinx.dnq.toXd
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

abstract class DatabaseAttributeValue : XdDatabaseEntity(), AttributeValue {

  abstract val isResolved: Boolean

  fun isBundleElementEditable() = agileEntity.isValueEditable(field, name!!)

  fun bundles(): Iterable<XdBundle<*>> = agileEntity.getAllFieldBundles(field.customFieldPrototype!!.toXd())

  fun updateBundles(updates: Iterable<XdBundle<*>>, that: DatabaseAttributeValue) {
    updates.forEach {
      assertCanCreateElement(it)
      it as XdFieldBundle<*>

      // Elements are matched by this value's current name, so a rename finds the element under its
      // old name; bundles without that name are skipped.
      it.children.query(XdField::name eq name).firstOrNull()?.let {
        if (that provides DatabaseAttributeValue::name) {
          it.name = that.name!!
        }
        if (it is XdLocalizableField && that provides DatabaseAttributeValue::presentation) {
          // With a localized name present, presentation goes there; otherwise presentation
          // overwrites the base name, replacing any name written just above.
          if (!it.localizedName.isNullOrEmpty()) {
            it.localizedName = that.presentation
          } else {
            it.name = that.presentation!!
          }
        }
        if (it is StateBundleElement && that provides DatabaseAttributeValue::isResolved) {
          it.resolved = that.isResolved
        }
      }
    }
  }

  /**
   * error() throws IllegalStateException for any non-field bundle, so the casts after each call
   * cannot fail.
   */
  private fun assertCanCreateElement(bundle: XdBundle<*>) {
    if (bundle !is XdFieldBundle<*>) {
      error("Can't create new element in user bundle")
    }
  }

  fun newBundleValue(updated: Entity) {
    val that = updated.asNamed()
    val name = that.name ?: throw BadRequestException("Name required for attribute value ${updated::class.java.simpleName}")
    // Nothing is created, and no error is raised, when any bundle of the field already has this
    // name.
    if (!bundles().any { it.findElement(name) != null }) {
      updatableBundles.forEach {
        assertCanCreateElement(it)
        it as XdFieldBundle<*>
        val element = it.findElement(name) ?: it.createElement(name)
        if (element is XdState && that provides DatabaseAttributeValue::isResolved) {
          element.resolved = that.isResolved
        }
      }
    }
  }

  /**
   * Keeps field bundles the caller may update that have no unfinished user action job; an empty
   * result throws ForbiddenException instead of silently doing nothing.
   */
  val updatableBundles: Iterable<XdBundle<*>>
    get() =
      bundles().filter { it is XdFieldBundle<*> && it.isAccessible(Operation.UPDATE) && !userActionJobContainer.hasNotFinishedJobForEntity(it.entity) }
        .also { if (it.isEmpty()) throw ForbiddenException() }

  fun updateValue(updated: Entity) {
    val that = updated.asNamed()
    // The editability check runs only when something differs, so an unchanged submission succeeds
    // even for a non-editable value.
    if (isChanged(that)) {
      if (!isBundleElementEditable()) {
        throw ForbiddenException()
      }
      updateBundles(bundles(), that)
    }
  }

  /**
   * Accepts only a DatabaseAttributeValue or an entity that provides name; anything else is
   * rejected with BadRequestException.
   */
  fun Entity.asNamed(): DatabaseAttributeValue {
    if (this is DatabaseAttributeValue || this provides DatabaseAttributeValue::name) {
      return this as DatabaseAttributeValue
    } else {
      throw BadRequestException()
    }
  }


  /**
   * A property counts only if provided: a payload with just presentation "Done" against stored
   * "Open" returns true even though name is absent.
   */
  open fun isChanged(that: DatabaseAttributeValue): Boolean {
    return (that provides DatabaseAttributeValue::presentation) && that.presentation != presentation ||
      (that provides DatabaseAttributeValue::name) && that.name != name ||
      (that provides DatabaseAttributeValue::isResolved) && that.isResolved != isResolved
  }
}
