// Stand-in for the YouTrack tracker's events: a category that renders its events with a renderer.
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.renderer.CategorizedEventRenderer

abstract class RendererProvidingCategory(private val id: String, val renderer: CategorizedEventRenderer) : EventCategory {
    override fun getId() = id
}
