/*
 * Registers, as a Spring bean, the link from each persistent agile report entity type to the class
 * that serves it, pairing independent and sprint-based variants of cumulative flow and burndown
 * reports.
 */
package jetbrains.youtrack.agile.reports

import jetbrains.youtrack.agile.reports.impl.burndown.XdIndependentBurndownReport
import jetbrains.youtrack.agile.reports.impl.burndown.XdSprintBasedBurndownReport
import jetbrains.youtrack.agile.reports.impl.burndown.gap.IndependentBurndownReport
import jetbrains.youtrack.agile.reports.impl.burndown.gap.SprintBasedBurndownReport
import jetbrains.youtrack.agile.reports.impl.cumulative.XdIndependentCumulativeFlowReport
import jetbrains.youtrack.agile.reports.impl.cumulative.XdSprintBasedCumulativeFlowReport
import jetbrains.youtrack.agile.reports.impl.cumulative.gap.IndependentCumulativeFlowReport
import jetbrains.youtrack.agile.reports.impl.cumulative.gap.SprintBasedCumulativeFlowReport
import jetbrains.youtrack.reports.ReportMappingContainer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class AgileReportsMapping {

    /**
     * Kotlin's to builds each pair, with an Xd entity companion on the left and the gap-package
     * report class on the right; the container receives all four pairs in one constructor call.
     */
    @Bean
    open fun agileReportTypesMapping() = ReportMappingContainer(
            XdIndependentCumulativeFlowReport to IndependentCumulativeFlowReport::class.java,
            XdSprintBasedCumulativeFlowReport to SprintBasedCumulativeFlowReport::class.java,
            XdIndependentBurndownReport to IndependentBurndownReport::class.java,
            XdSprintBasedBurndownReport to SprintBasedBurndownReport::class.java
    )
}
