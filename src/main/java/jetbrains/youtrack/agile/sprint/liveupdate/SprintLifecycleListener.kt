/*
 * Spring component that ties sprint listener cleanup to application shutdown. On stop it passes
 * the injected transientEntityStore to the SprintListenerContainer's close.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SprintLifecycleListener: AppLifecycleListener {
    @Autowired
    private lateinit var container: SprintListenerContainer

    @Autowired
    @Qualifier("transientEntityStore")
    private lateinit var store: TransientEntityStore

    /**
     * Nothing is set up at startup.
     */
    override fun start() {

    }

    override fun stop() {
        // Both lateinit fields must be injected before this runs, or accessing them throws
        // UninitializedPropertyAccessException.
        container.close(store)
    }
}
