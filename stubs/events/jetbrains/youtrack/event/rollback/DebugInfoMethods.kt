// Stand-in for the YouTrack tracker's events: a stored event as text for logs.
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity

object DebugInfoMethods {
    fun toDebugString(event: Entity): String =
        "${event.type} ${event.toIdString()} of ${event.getLink("issue")?.toIdString()}: " +
            "${event.getProperty("memberName")} at ${event.getProperty("timestamp")}"
}
