// Stand-in for the YouTrack tracker's REST framework: a sub-resource a plug-in adds to the entities of the tracker.
package jetbrains.charisma.plugin

/** The sub-resource [path] of an entity of the tracker, made by [invoke]. */
interface PluginResource<T> : (T) -> Any {
    val path: String
}
