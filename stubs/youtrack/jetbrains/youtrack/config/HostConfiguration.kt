// Stand-in for the YouTrack tracker: the tracker's model beans (by the names the plug-in asks the ServiceLocator for) and its entity types.
package jetbrains.youtrack.config

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl
import jetbrains.charisma.customfields.complex.common.FieldImpl
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.state.StateFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl
import jetbrains.charisma.customfields.complex.user.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStateBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.fields.XdVersionBundle
import jetbrains.charisma.customfields.simple.common.SimpleFieldType
import jetbrains.charisma.customfields.simple.common.parseDate
import jetbrains.charisma.customfields.simple.common.parseDateTime
import jetbrains.charisma.date.DateFormatter
import jetbrains.charisma.main.PrincipalManager
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldTypesManager
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.customfields.UserActionJobProcessor
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistence.user.UserRegistrationHandler
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.IssuePermissions
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.service.UserProfileService
import jetbrains.charisma.service.UserService
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt
import jetbrains.charisma.timeTracking.TimeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.core.persistent.IssueFolderImpl
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdRole
import jetbrains.youtrack.persistent.XdRoleGrant
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItem
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.context.event.EventListener

/** The tracker's model: its entity types and the persistent classes of its legacy (Java) views. */
object HostModel {
    /** The host's entity types (naming them registers them in the model). */
    val entityTypes: List<XdEntityType<*>> = listOf(
        XdUser, XdSuperUser, XdUserGroup, XdRole, XdRoleGrant, XdProject, XdIssue, XdIssueLinkPrototype, XdSavedQuery,
        XdApplicationMetaData, XdNotificationsConfig, XdCustomFieldPrototype, XdProjectCustomField, XdBundleProjectCustomField,
        XdUserProjectCustomField, XdEnumBundle, XdStateBundle, XdVersionBundle, XdUsersBundle, XdEnumBundleElement, XdState,
        XdProjectVersion, XdTimeTrackingSettings, XdWorkItem
    )

    /** Registers the persistent classes of the host's legacy views (each under its entity type). */
    fun registerPersistentClasses() = listOf(
        UserImpl(), IssueFolderImpl(), ProjectImpl(), IssueImpl(), ApplicationMetaDataImpl(), CustomFieldPrototypeImpl(),
        ProjectCustomFieldImpl(), BundleProjectCustomFieldImpl(), BundleImpl(), FieldBundleImpl(), UsersBundleImpl(), FieldImpl()
    ).forEach { it.run() }
}

/**
 * The beans of the tracker's model. As the context starts it becomes the ServiceLocator's context; once the context
 * is refreshed the ServiceLocator's listeners are told.
 */
@Configuration
open class HostModelConfiguration : ApplicationContextAware {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        ServiceLocator.setApplicationContext(applicationContext)
        HostModel.entityTypes.size
        HostModel.registerPersistentClasses()
    }

    @EventListener(ContextRefreshedEvent::class)
    open fun onRefreshed() = ServiceLocator.fireAfterInit()

    @Bean open fun localizer() = YouTrackLocalizer()
    @Bean open fun localizationController() = LocalizationService()
    @Bean open fun principalManager() = PrincipalManager()
    @Bean open fun currentUser() = CurrentUserProvider()
    @Bean open fun security() = Security()
    @Bean open fun permissions() = IssuePermissions()
    @Bean(destroyMethod = "shutdown") open fun userActionJobContainer() = UserActionJobContainer()
    @Bean open fun userActionJobProcessor() = UserActionJobProcessor()
    @Bean open fun transientEntityStore(): com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl = com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl.INSTANCE
    @Bean open fun persistentEntityStore() = com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl.INSTANCE.getPersistentStore()
    /** The pool the tracker runs background work on (the plug-in hands it the guest profiles' clean-up), each task in a transaction. */
    @Bean(destroyMethod = "shutdown") open fun quartzThreadExecutor(): java.util.concurrent.ExecutorService =
            object : java.util.concurrent.ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, java.util.concurrent.TimeUnit.SECONDS, java.util.concurrent.SynchronousQueue()) {
                override fun execute(command: Runnable) = super.execute { transientEntityStore().transactional { command.run() } }
            }
    @Bean open fun userProfileService() = UserProfileService()
    @Bean open fun userService(handlers: ObjectProvider<UserRegistrationHandler>) = UserService(handlers.orderedStream().toList())
    @Bean open fun dateFormatter() = DateFormatter()
    @Bean open fun statisticsService() = StatisticsService()
    @Bean open fun persistentDataEnvironment() = PersistentDataEnvironment()
    @Bean open fun timeTrackingProvider() = TimeTrackingProvider()

    @Bean open fun singleEnumFieldType() = SingleBundleFieldType<XdEnumBundleElement>("enum[1]")
    @Bean open fun multiEnumFieldType() = BundleCustomFieldType<XdEnumBundleElement>("enum[*]", true)
    @Bean("singleStateFieldType", "stateFieldType") open fun singleStateFieldType() = StateFieldType("state[1]")
    @Bean open fun singleVersionFieldType() = SingleBundleFieldType<XdProjectVersion>("version[1]")
    @Bean open fun multiVersionFieldType() = BundleCustomFieldType<XdProjectVersion>("version[*]", true)
    @Bean open fun singleUserFieldType() = UserFieldType("user[1]", false)
    @Bean open fun integerFieldType() = SimpleFieldType<Int>("integer") { it.toIntOrNull() }
    @Bean open fun floatFieldType() = SimpleFieldType<Float>("float") { it.toFloatOrNull() }
    @Bean open fun periodFieldType() = PeriodFieldTypeExt()
    @Bean open fun dateFieldType() = SimpleFieldType<Long>("date") { parseDate(it) }
    @Bean open fun dateTimeFieldType() = SimpleFieldType<Long>("date and time") { parseDateTime(it) }
    @Bean open fun customFieldTypesManager(types: ObjectProvider<CustomFieldType<*, *>>) = CustomFieldTypesManager(types.orderedStream().toList())

    /** The user the things of deleted users go to (login "deleted_user"), made when missing. */
    @Bean @Scope("prototype") open fun deletedUser(): Entity =
        (XdUser.all().asSequence().firstOrNull { it.login == "deleted_user" } ?: XdUser.new { login = "deleted_user"; fullName = "Deleted User"; banned = true }).entity

    /** The notification settings entity (it holds the server's "baseUrl"). */
    @Bean @Scope("prototype") open fun notificationsConfig(): Entity = XdNotificationsConfig.get().entity
}
