// Stand-in for the YouTrack tracker's search and commands: its Spring beans (those the plug-in asks ServiceLocator for, and the keyword trees).
package jetbrains.charisma.smartui

import jetbrains.charisma.customfields.complex.state.parser.StateGroupField
import jetbrains.charisma.customfields.simple.date.ParserDateField
import jetbrains.charisma.keyword.CategorizedFieldService
import jetbrains.charisma.keyword.CommentedByField
import jetbrains.charisma.keyword.CustomFilterFieldAware
import jetbrains.charisma.keyword.FilterFieldAware
import jetbrains.charisma.keyword.FilterFieldAwares
import jetbrains.charisma.keyword.PredefinedFilterFieldAware
import jetbrains.charisma.keyword.PrefixTrees
import jetbrains.charisma.keyword.ProjectField
import jetbrains.charisma.keyword.SavedSearchField
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.youtrack.timetracking.parser.WorkAuthorField
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SearchConfiguration {
    @Bean open fun parser() = Parser()
    @Bean open fun savedSearchTranslator() = SavedSearchesTranslator()
    @Bean open fun prefixTrees(context: ApplicationContext) = PrefixTrees(context)

    @Bean open fun predefinedFieldProject() = ProjectField()
    @Bean open fun predefinedFieldSavedQuery() = SavedSearchField()
    @Bean open fun predefinedFieldCommentedBy() = CommentedByField()
    @Bean open fun predefinedFieldCreated() = ParserDateField({ "created" }) { it.created }
    @Bean open fun predefinedFieldResolvedDate() = ParserDateField({ "resolved date" }) { it.resolved }
    @Bean open fun predefinedFieldStateGroup() = StateGroupField()
    @Bean open fun predefinedFieldWorkAuthor() = WorkAuthorField()

    @Bean open fun predefinedFieldService(): PredefinedFieldService {
        val instant = listOf(predefinedFieldCreated(), predefinedFieldResolvedDate())
        return PredefinedFieldService(listOf(predefinedFieldProject(), predefinedFieldSavedQuery(), predefinedFieldCommentedBy(), predefinedFieldStateGroup(), predefinedFieldWorkAuthor()) + instant, instant)
    }

    @Bean open fun categorizedFieldService() = CategorizedFieldService()
    @Bean open fun predefinedFilterFieldAware() = PredefinedFilterFieldAware()
    @Bean open fun customFilterFieldAware() = CustomFilterFieldAware()
    @Bean open fun filterFieldAwares(awares: List<FilterFieldAware>) = FilterFieldAwares(awares)

    /** Registers the persistent class of saved queries with the store. */
    @Bean open fun savedQueryPersistentClass() = SavedQueryImpl().also { it.run() }
}
