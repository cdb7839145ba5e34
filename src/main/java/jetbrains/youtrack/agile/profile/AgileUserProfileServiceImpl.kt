/*
 * Gives each user an agile board profile that records collapsed columns. Users with an accessible
 * stored profile get a persistent wrapper, while guests and others get an in-memory profile keyed
 * by HTTP session id. getProfile picks the source, and setCollapsed and isCollapsed both go
 * through it. Guest entries live in a shared concurrent map. A lookup made after the cleanup
 * deadline schedules one background pass that invalidates expired sessions, removes their entries,
 * and then moves the deadline a minute ahead.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.contains
import org.joda.time.DateTimeConstants
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import webr.framework.controller.BaseApplication
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import javax.servlet.http.HttpSession

@LocalScoped
@Service("agileUserProfileService")
class AgileUserProfileServiceImpl : AgileUserProfileService {
    @Autowired
    private lateinit var quartzThreadExecutor: Executor

    private val guestProfiles = ConcurrentHashMap<String, GuestData>()
    // guest profiles of expired sessions are cleaned up at most once a minute
    private val nextCleanUp = AtomicLong(System.currentTimeMillis() + DateTimeConstants.MILLIS_PER_MINUTE)

    override fun getProfile(xdUser: XdUser): AgileUserProfile {
        return if (xdUser.hasPersistentProfile())
            PersistentAgileUserProfile(xdUser.agileProfile)
        else
            getGuestData().profile
    }

    override fun setCollapsed(column: Entity, user: Entity, collapsed: Boolean) {
        getProfile(user.toXd<XdUser>()).setCollapsedColumn(column.toXd(), collapsed)
    }

    override fun isCollapsed(column: Entity, user: Entity): Boolean {
        return getProfile(user.toXd<XdUser>()).collapsedColumns.contains(column.toXd())
    }

    /**
     * Guests, and users whose stored profile is the inaccessible placeholder type, fall back to
     * session-held data.
     */
    private fun XdUser.hasPersistentProfile() = !isGuest && agileProfile !is XdInaccessibleAgileUserProfile

    private fun getGuestData(): GuestData {
        BaseApplication.getRequest()?.let { it.session }?.let { session ->
            session.id?.let { id ->
                val now = System.currentTimeMillis()
                // The first lookup for a session id creates its entry, bound to that session so
                // cleanup can later check its expiry.
                val result = guestProfiles.getOrPut(id) { GuestData(session) }
                val value = nextCleanUp.get()
                if (value < now) {
                    // Swapping in Long.MAX_VALUE lets only one caller win the race, and keeps
                    // later callers from scheduling again until the task writes a new deadline.
                    if (nextCleanUp.compareAndSet(value, Long.MAX_VALUE)) {
                        quartzThreadExecutor.execute(object : Runnable {
                            override fun run() {
                                val currentTime = System.currentTimeMillis()

                                synchronized(guestProfiles) {
                                    guestProfiles
                                            .filterValues { it.isReadyToDie(currentTime) }
                                            .forEach {
                                                val victim = it.value
                                                victim.kill()
                                                guestProfiles.remove(it.key)
                                            }
                                }
                                flush()

                                nextCleanUp.set(System.currentTimeMillis() + DateTimeConstants.MILLIS_PER_MINUTE)
                            }
                        })
                    }
                }

                return result
            }
        }

        // Without a request, session or session id, every caller shares this one profile; cleanup
        // never removes it because it has no session.
        return NO_SESSION_DATA
    }

    private inner class GuestData(private val session: HttpSession? = null) {
        val profile = InMemoryAgileUserProfile()

        fun isReadyToDie(now: Long) =
                session?.let {
                    try {
                        // maxInactiveInterval is in seconds, e.g. last access at 10,000 ms with
                        // 1800 s expires once now passes 1,810,000 ms; a session that throws, such
                        // as one already invalidated, counts as expired.
                        it.lastAccessedTime + it.maxInactiveInterval * 1000L < now
                    } catch (e: Exception) {
                        true
                    }
                } ?: false

        fun kill() {
            session?.let {
                try {
                    it.invalidate()
                } catch (e: Throwable) {
                    // do nothing
                }
            }
        }
    }

    private val NO_SESSION_DATA = GuestData()

}
