// Stand-in for the YouTrack tracker: migrations (running a refactoring's work in chunks)
package jetbrains.charisma.refactoring

import jetbrains.youtrack.core.legacy.flush
import mu.KotlinLogging

object RefactoringUtil {
    private val logger = KotlinLogging.logger {}
    private const val CHUNK = 100

    /**
     * Calls [unit] with the chunk size, flushing after each call, until it processes nothing more;
     * logs [message] (with %d for the number processed).
     */
    @JvmStatic
    fun doUnit(message: String, unit: (Int) -> Int, name: String) {
        var total = 0
        while (true) {
            val processed = unit(CHUNK)
            flush()
            if (processed == 0) break
            total += processed
        }
        logger.info { "$name: ${message.format(total)}" }
    }
}
