// Stand-in for the YouTrack tracker: usage statistics (how often users use features).
package jetbrains.youtrack.api.statistics

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.springframework.configuration.runtime.ServiceLocator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class StatisticsFeatureDescription(val group: String, val name: String)

/** Bean "statisticsService": counts the uses of each feature per user. */
open class StatisticsService {
    private val counters = ConcurrentHashMap<Pair<StatisticsFeatureDescription, String>, AtomicInteger>()

    fun incForUser(feature: StatisticsFeatureDescription) {
        counters.computeIfAbsent(feature to loggedInUser.toIdString()) { AtomicInteger() }.incrementAndGet()
    }
}

val statisticsService: StatisticsService get() = ServiceLocator.getBean("statisticsService") as StatisticsService
