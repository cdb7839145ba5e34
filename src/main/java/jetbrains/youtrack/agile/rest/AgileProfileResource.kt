/*
 * Serves the logged-in user's agile profile as one REST resource at "agileUserProfile". doGet
 * looks up the current user and wraps the profile that agileProfileService returns for them.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Path

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.youtrack.persistent.XdUser
import jetbrains.charisma.persistent.loggedInUser

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

@Path("agileUserProfile")
class AgileProfileResource : SingletonRootEntityResource<AgileUserProfile>, DelegateBasedSubResourceGetter<AgileUserProfile> {
    override fun getBaseType(): KClass<out AgileUserProfile> = AgileUserProfile::class

    /**
     * Overridden only to add the read-write transaction filter; the result comes from the
     * inherited getEntity.
     */
    @ReadWriteTransactional
    override fun getEntity(): Entity = super.getEntity()

    override fun doGet(): AgileUserProfile {
        // The logged-in user is converted to XdUser before the profile service is asked for that
        // user's profile.
        val entity = loggedInUser.toXd<XdUser>()
        return AgileUserProfile(agileProfileService.getProfile(entity))
    }
}
