/*
 * Registers the agile plug-in's service objects as Spring singletons, one instance of each per
 * application context. The class and its @Bean methods are open because Spring subclasses
 * @Configuration classes so that repeated bean method calls return the same instance, which
 * Kotlin's final defaults would forbid. Most beans are built with no arguments. Only the analyzer
 * collection takes its parts from the context, and the swimlane wrapper collection is filled by
 * hand.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.common.persistence.AgileCache
import jetbrains.youtrack.agile.common.persistence.AgileCustomFieldMultiProjectReplaceHandler
import jetbrains.youtrack.agile.common.persistence.AgileListenersServiceLocatorListener
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzer
import jetbrains.youtrack.agile.common.persistence.AgileQueryAnalyzers
import jetbrains.youtrack.agile.common.persistence.DefaultAgileTemplate
import jetbrains.youtrack.agile.common.persistence.ExistingTimeTrackingTranslator
import jetbrains.youtrack.agile.settings.AttributeBasedSwimlaneSettingsWrapper
import jetbrains.youtrack.agile.settings.CustomFieldAgileUsagesAnalyzer
import jetbrains.youtrack.agile.settings.IssueBasedSwimlaneSettingsWrapper
import jetbrains.youtrack.agile.settings.ProjectAgileUsagesAnalyzer
import jetbrains.youtrack.agile.settings.SwimlaneSettingsWrappers
import jetbrains.youtrack.agile.sprint.SprintIssuesService
import jetbrains.youtrack.agile.sprint.persistent.IssueSprintsCopyHandler
import jetbrains.youtrack.agile.templates.ScrumAgileTemplate
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

// The plug-in's own beans that its code looks up by name (ServiceLocator.getBean) and that no class annotation registers
@Configuration
open class AgileConfiguration {

    @Bean
    open fun agileCache() = AgileCache()

    @Bean
    open fun sprintIssuesService() = SprintIssuesService()

    @Bean
    open fun swimlaneSettingsWrapperCollection() = SwimlaneSettingsWrappers().apply {
        // The collection knows only these two wrappers, so another kind of swimlane settings needs
        // its wrapper added to this list.
        setWrappers(listOf(AttributeBasedSwimlaneSettingsWrapper(), IssueBasedSwimlaneSettingsWrapper()))
    }

    /**
     * Spring passes every AgileQueryAnalyzer bean in the context as this list, so an analyzer is
     * picked up just by being a bean.
     */
    @Bean
    open fun agileQueryAnalyzer(analyzers: List<AgileQueryAnalyzer>) = AgileQueryAnalyzers().apply { setAnalyzers(analyzers) }

    /**
     * The bean is the ScrumAgileTemplate object itself, so code that gets the bean and code that
     * names the object share one instance.
     */
    @Bean
    open fun defaultAgileTemplate(): DefaultAgileTemplate = ScrumAgileTemplate

    // The tracker's extension points the plug-in's Java classes implement
    @Bean
    open fun agileListenersServiceLocatorListener() = AgileListenersServiceLocatorListener()

    @Bean
    open fun issueSprintsCopyHandler() = IssueSprintsCopyHandler()

    @Bean
    open fun agileUserMergeHandler() = AgileUserMergeHandler()

    @Bean
    open fun agileUserGroupMergeHandler() = AgileUserGroupMergeHandler()

    @Bean
    open fun agileAwareSingleToMultipleConverterChecker() = AgileAwareSingleToMultipleConverterChecker()

    @Bean
    open fun agileCustomFieldMultiProjectReplaceHandler() = AgileCustomFieldMultiProjectReplaceHandler()

    @Bean
    open fun customFieldAgileUsagesAnalyzer() = CustomFieldAgileUsagesAnalyzer()

    @Bean
    open fun projectAgileUsagesAnalyzer() = ProjectAgileUsagesAnalyzer()

    @Bean
    open fun existingTimeTrackingTranslator() = ExistingTimeTrackingTranslator()
}
