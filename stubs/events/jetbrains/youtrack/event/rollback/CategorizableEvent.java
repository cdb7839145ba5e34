// Stand-in for the YouTrack tracker's events: an event that categories can match.
package jetbrains.youtrack.event.rollback;

import jetbrains.youtrack.api.events.Event;

public interface CategorizableEvent extends Event {
}
