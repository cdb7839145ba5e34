// Stand-in for the YouTrack tracker: beans told when the application starts and stops.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}
