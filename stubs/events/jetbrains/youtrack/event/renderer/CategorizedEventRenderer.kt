// Stand-in for the YouTrack tracker's events: renders the events of a category as HTML.
package jetbrains.youtrack.event.renderer

import jetbrains.youtrack.api.events.Event

abstract class CategorizedEventRenderer {
    abstract fun render(e: Event): String
}
