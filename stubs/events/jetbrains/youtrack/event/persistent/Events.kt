// Stand-in for the YouTrack tracker's events: the stored events of an issue's history (what changed, when, by whom).
package jetbrains.youtrack.event.persistent

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/**
 * A change of one member (property or link, [memberName]) of an issue. A property event keeps the old value
 * ("oldValue"), a link event the ids of the entities linked ("added") and unlinked ("removed").
 */
abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<AbstractPersistentEventImpl, XdAbstractEvent>()

    var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var author by xdLink0_1(XdUser)
    var memberName by xdStringProp()
    var timestamp by xdLongProp()

    val addedLinks: Iterable<Entity> get() = getMpsType(this).getAddedLinks(entity)
    val removedLinks: Iterable<Entity> get() = getMpsType(this).getRemovedLinks(entity)

    @Suppress("UNCHECKED_CAST")
    fun <T> getOldPropertyValue(default: T): T = getMpsType(this).getOldPropertyValue(default, entity) as T
}

/** An event of a change made in the tracker. */
class XdRealEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdRealEvent>("RealEvent", LegacyStoreContainer)
}

/** An event of history imported from elsewhere. */
class XdImportedEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdImportedEvent>("ImportedEvent", LegacyStoreContainer)
}

/** The persistent class of the events. */
open class AbstractPersistentEventImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance(XdAbstractEvent.entityType, this)

    fun getAddedLinks(event: Entity): Iterable<Entity> = linked(event, "added")

    fun getRemovedLinks(event: Entity): Iterable<Entity> = linked(event, "removed")

    /** The entities whose ids the event keeps in [name] and that still exist. */
    private fun linked(event: Entity, name: String): List<Entity> {
        val session = DnqUtils.getCurrentTransientSession()
        return (event.getProperty(name) as String?).orEmpty().split(',').filter { it.isNotEmpty() }
            .mapNotNull { runCatching { session.getEntity(session.toEntityId(it)) }.getOrNull() }
    }

    /** The value the property had before the event; [default] for an event that changed links. */
    fun getOldPropertyValue(default: Any?, event: Entity): Any? =
        if (event.getProperty("propertyEvent") == true) event.getProperty("oldValue") else default
}

object EventMethods {
    /** The events of [issue], oldest first. */
    fun getAbstractPersistentEventsDirect(issue: Entity): Iterable<Entity> =
        XdAbstractEvent.query(XdAbstractEvent::issue eq issue.toXd<XdIssue>()).sortedBy({ it.timestamp }).entityIterable.toList()

    /** The events of [issue] (before [till], if given), newest first. */
    fun getAbstractPersistentEventsReversed(issue: Entity, till: Long?): Iterable<Entity> =
        getAbstractPersistentEventsDirect(issue).filter { till == null || (it.getProperty("timestamp") as Long) < till }.reversed()
}
