// Stand-in for the YouTrack tracker's search and commands: a stopwatch with named checkpoints (for debug logs).
package jetbrains.charisma.smartui.content

class Timings {
    private var last = System.currentTimeMillis()
    private val times = LinkedHashMap<String, Long>()

    /** Records the milliseconds since the previous checkpoint (or the start) under [name]. */
    fun checkpoint(name: String) {
        val now = System.currentTimeMillis()
        times[name] = now - last
        last = now
    }

    operator fun get(name: String): Long? = times[name]
}
