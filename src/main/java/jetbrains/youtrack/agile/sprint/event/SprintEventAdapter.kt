/*
 * Renders sprint additions and removals in issue history. Sprint names are shown as usual. If the
 * sprint's board has sprints disabled, the plus and minus texts become "added to / removed from
 * board" messages and the literal tokens "*board" and "/board", instead of the inherited
 * sprint-based texts.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.adapter.EntityAssociationEventAdapter

class SprintEventAdapter(event: Event) : EntityAssociationEventAdapter<XdSprint>(event, XdSprint) {
    override fun getName() = TITLE

    companion object {
        private val TITLE = "Sprints"
    }

    override fun getEntityPresentation(entity: XdSprint) = entity.name

    override fun getMinusEntityPresentation(entity: XdSprint): String {
        if (sprintsDisabled(entity)) {
            return Localization.removedFromBoard()
        }
        return super.getMinusEntityPresentation(entity)
    }

    override fun getPlusEntityPresentation(entity: XdSprint): String {
        if (sprintsDisabled(entity)) {
            return Localization.addedToBoard()
        }
        return super.getPlusEntityPresentation(entity)
    }

    /**
     * Reads the `disableSprints` flag of the board that owns the sprint.
     */
    private fun sprintsDisabled(sprint: XdSprint) = sprint.agile.disableSprints

    /**
     * The token is "/board" for removals; additions use "*board" below.
     */
    override fun getMinusEntitySmartPresentation(entity: XdSprint): String {
        if (sprintsDisabled(entity)) {
            return "/board"
        }
        return super.getMinusEntitySmartPresentation(entity)
    }

    override fun getPlusEntitySmartPresentation(entity: XdSprint): String {
        if (sprintsDisabled(entity)) {
            return "*board"
        }
        return super.getPlusEntitySmartPresentation(entity)
    }
}
