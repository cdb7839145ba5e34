// Stand-in for the YouTrack tracker: user custom fields (values are users of a users bundle).
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl
import jetbrains.charisma.customfields.complex.common.EntityFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1

open class UserFieldType(name: String, multiValue: Boolean) : EntityFieldType<XdUser>(name, multiValue) {
    override fun getPresentation(value: Any?, level: DetalizationLevel): String = when (value) {
        is Entity -> value.toXd<XdUser>().let { if (level == DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) it.login else it.visibleName }
        else -> super.getPresentation(value, level)
    }

    override fun parse(text: String, projectField: Entity): Any? = projectField.toXd<XdProjectCustomField>().bundle?.findElement(text)?.entity
}

val singleUserFieldType: UserFieldType get() = ServiceLocator.getBean("singleUserFieldType") as UserFieldType

/** A project field whose values are the users of a users bundle. */
class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<UserProjectCustomFieldImpl, XdUserProjectCustomField>()

    override var bundle: XdUsersBundle by xdLink1(XdUsersBundle)
}

/** The legacy view of user project fields: a bundle project field, its bundle a users bundle. */
open class UserProjectCustomFieldImpl : BundleProjectCustomFieldImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("UserProjectCustomField", this)
}

open class UsersBundleImpl : BundleImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("UsersBundle", this)

    fun getUsers(bundle: Entity): List<Entity> = bundle.toXd<XdUsersBundle>().allUsers.entityIterable.toList()
}
