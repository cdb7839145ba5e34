// Stand-in for the YouTrack tracker: workflow API (the host calls the BeforeWorkflowListener beans for each new or changed issue before workflow rules run, then checks required fields)
package jetbrains.youtrack.api.workflow.configuration

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

/** Calls the [BeforeWorkflowListener] beans for each issue added or changed, when the transaction is flushed (before constraints are checked). */
class BeforeWorkflowListeners : EntityAdapter<Entity>() {
    @Autowired(required = false)
    private var listeners: List<BeforeWorkflowListener> = emptyList()

    @PostConstruct
    fun start() {
        TransientEntityStoreImpl.INSTANCE.addListener(XdIssue.entityType, this)
    }

    @PreDestroy
    fun stop() {
        TransientEntityStoreImpl.INSTANCE.removeListener(XdIssue.entityType, this)
    }

    override fun addedSyncBeforeConstraints(added: Entity) = listeners.forEach { it.onBeforeWorkflowExecuted(added) }.also { checkRequired(added) }

    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listeners.forEach { it.onBeforeWorkflowExecuted(current) }.also { checkRequired(current) }

    /** The workflow's rule: an issue is not saved with an empty value in a field of its project that can't be empty. */
    private fun checkRequired(issue: Entity) = issue.toXd<XdIssue>().let { xdIssue ->
        xdIssue.project.fields.asSequence().firstOrNull { !it.canBeEmpty && it.prototype.getValue(xdIssue).let { v -> v == null || v is Collection<*> && v.isEmpty() } }
            ?.let { throw FieldRequiredException(it) }
    }
}
