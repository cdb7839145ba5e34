// Stand-in for the YouTrack tracker: migrations (refactorings written over Xd entities, batches, and the runner)
package jetbrains.youtrack.refactoring

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.charisma.refactoring.Refactoring
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import mu.KotlinLogging
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter

private val logger = KotlinLogging.logger {}

abstract class XdRefactoring : Refactoring() {
    private lateinit var meta: XdApplicationMetaData

    abstract fun apply(meta: XdApplicationMetaData)

    final override fun apply(applicationMetaData: Entity) {
        meta = applicationMetaData.toXd()
        apply(meta)
    }

    protected fun markApplied() = meta.saveAsApplied(name)
}

/**
 * Applies [action] to the entities of the query a batch at a time, flushing after each batch, until the query is empty:
 * the action must take each entity out of the query (change or delete it). Logs [message] (%d: the number processed).
 */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, action: (T) -> Unit) {
    var total = 0
    while (true) {
        val batch = take(100).toList()
        if (batch.isEmpty()) break
        batch.forEach(action)
        flush()
        total += batch.size
    }
    logger.info { message.format(total) }
}

/** Runs, as the tracker does on upgrade, each refactoring the store has not applied yet. */
object RefactoringRunner {
    /** Runs the concrete [Refactoring] classes under [basePackage] (in order of class name), each in a transaction of its own. */
    fun runAll(basePackage: String) {
        val scanner = ClassPathScanningCandidateComponentProvider(false).apply {
            addIncludeFilter(AssignableTypeFilter(Refactoring::class.java))
        }
        scanner.findCandidateComponents(basePackage).mapNotNull { it.beanClassName }.sorted()
                .map { Class.forName(it).getDeclaredConstructor().newInstance() as Refactoring }
                .forEach { run(it) }
    }

    fun run(refactoring: Refactoring) = TransientEntityStoreImpl.INSTANCE.transactional {
        val meta = XdApplicationMetaData.all().firstOrNull() ?: XdApplicationMetaData.new()
        if (!meta.isApplied(refactoring.name)) {
            logger.info { "Applying refactoring ${refactoring.name}" }
            refactoring.apply(meta.entity)
        }
    }
}
