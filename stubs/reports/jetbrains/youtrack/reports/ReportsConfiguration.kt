// Stand-in for the YouTrack tracker: reports and workflow API (their beans, by the names the plug-in asks the ServiceLocator for, and their entity types)
package jetbrains.youtrack.reports

import jetbrains.youtrack.api.workflow.NoStateMachineProvider
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListeners
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdFixedTimeRange
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ReportsConfiguration {
    init {
        // naming the entity types registers them in the model
        listOf(XdAbstractTimeRange, XdFixedTimeRange, XdReportAxis, XdEstimationReport, XdFieldSort)
    }

    @Bean open fun reportsService() = ReportsService()
    @Bean open fun reportTypeMapping() = ReportTypeMapping()
    @Bean open fun reportsUserMergeHandler() = ReportsUserMergeHandler()
    @Bean open fun sprintReports(reportTypeMapping: ReportTypeMapping) = SprintReports(reportTypeMapping)
    @Bean open fun stateMachineProvider() = NoStateMachineProvider()
    @Bean open fun beforeWorkflowListeners() = BeforeWorkflowListeners()
}
