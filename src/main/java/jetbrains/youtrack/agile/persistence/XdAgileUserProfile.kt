package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdOneToOneRequiredLink
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType

private val agileProfileDelegate = XdPropertyCachedProvider {
    XdOneToOneRequiredLink<XdUser, XdAgileUserProfile>(
        XdAgileUserProfile::class.entityType,
        XdAgileUserProfile::owner,
        null,
        null,
        OnDeletePolicy.FAIL,
        OnDeletePolicy.FAIL
    )
}.provideDelegate(null, XdUser::agileProfile)

var XdUser.agileProfile: XdAgileUserProfile
    get() = agileProfileDelegate.getValue(this, XdUser::agileProfile)
    set(value) = agileProfileDelegate.setValue(this, XdUser::agileProfile, value)
