/*
 * Exposes a board's swimlane settings as a secured resource backed by a persistent
 * XdSwimlaneSettings entity. Read and update rights come from the parent board: READ on the board
 * allows access, and UPDATE allows changes. Subclasses supply the swimlane field, and the values
 * offered for it are computed from the parent board for the logged-in user.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

abstract class SwimlaneSettings : XdDatabaseEntity(), Secured {
    var parent: Agile? by nullableDelegate { parent_wrapper(Agile::class.java, Agile::swimlaneSettings) }
    open var enabled by boolean()

    abstract val field: FilterField?

    // Possible values of the swimlane field on the parent board, as seen by the current user
    open val availableSwimlaneFields by readOnlyDelegate {
        // Needs both parent and field to be set; either being null makes the !! throw instead of
        // giving an empty list.
        parent!!.xdEntity.getPossibleValues(field!!.baseField, loggedInUser.toXd<XdUser>()).map {
            AvailableSwimlaneAttributeValue(it, parent, field)
        }
    }.resource(IterableValueResourceFactory())

    override fun canUpdate(): Boolean {
        // Throws if the settings are not attached to a board, since rights are taken only from the
        // parent.
        return parent!!.xdEntity.isAccessible(Operation.UPDATE)
    }

    override fun canAccess(): Boolean {
        return parent!!.xdEntity.isAccessible(Operation.READ)
    }

    override fun updateFrom(that: Entity) {
        // Base attributes are copied first; only the enabled flag is added here, so subclass
        // attributes need their own updateFrom.
        super.updateFrom(that)
        apply(that, SwimlaneSettings::enabled)
    }

    override val xdEntity: XdSwimlaneSettings
        get() = entity.toXd()
}

// A board with swimlanes disabled has no swimlane rows: its orphans row holds all the cards
fun getRowsForDisabledSwimlanes(): Collection<BoardRow> = emptyList()
