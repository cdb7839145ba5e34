// Stand-in for the YouTrack tracker's REST framework: values of bundles (enumerations, states, versions) as gap entities.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

open class BundleElement : XdDatabaseEntity() {
    override val xdEntity: XdField get() = entity.toXd()

    var name by string()

    /** Removes the value from its bundle. */
    fun doRemoveBundleElement() = delete()

    companion object {
        fun wrap(element: Entity): BundleElement = XodusDatabase.wrap(BundleElement::class.java, element)
    }
}
