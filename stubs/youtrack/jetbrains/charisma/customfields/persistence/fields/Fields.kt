// Stand-in for the YouTrack tracker: bundles (sets of values a custom field can take) and their elements.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdBooleanProp

/** A set of values of a custom field, shared by the project fields that use it. */
abstract class XdBundle<T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle<*>>("Bundle", LegacyStoreContainer)

    var name by xdStringProp()

    abstract fun findElement(name: String): T?

    /** The project fields that take their values from this bundle. */
    val usagesInProjects: XdQuery<XdProjectCustomField>
        get() = XdProjectCustomField.all().asSequence().filter { it.bundle == this }.map { it.entity }.toList().asQuery(XdProjectCustomField)

    /** Anyone may read a bundle; to change it one must be able to update all the projects using it (an admin when none does). */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean {
        if (operation == Operation.READ) return true
        val projects = usagesInProjects.asSequence().map { it.project.entity }.distinct().toList()
        return if (projects.isEmpty()) security.hasPermission(user.entity, Permission.ADMIN_UPDATE_APP, null)
        else projects.all { security.hasPermission(user.entity, Permission.UPDATE_PROJECT, it) }
    }
}

/** A bundle of named elements ([XdField]s) owned by it. */
abstract class XdFieldBundle<T : XdField>(entity: Entity) : XdBundle<T>(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle<*>>("FieldBundle", LegacyStoreContainer)

    val children by xdChildren0_N<XdFieldBundle<*>, XdField>(XdField::bundle)

    /** A new, empty element of the bundle's element type. */
    protected abstract fun newElement(): T

    @Suppress("UNCHECKED_CAST")
    override fun findElement(name: String): T? = children.asSequence().firstOrNull { it.name == name } as T?

    /** The elements by ordinal. */
    val sorted: List<XdField> get() = children.asSequence().sortedBy { it.ordinal }.toList()

    fun createElement(name: String): T = newElement().also {
        it.name = name
        it.ordinal = children.asSequence().maxOfOrNull { e -> e.ordinal + 1 } ?: 0
        children.add(it)
    }
}

/** An element of a field bundle (an enum value, a state, a version...). */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var ordinal by xdIntProp()
    var colorIndex by xdIntProp()
    var bundle: XdFieldBundle<*> by xdParent(XdFieldBundle<*>::children)

    open val presentation: String get() = name

    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean = bundle.isAccessible(operation, user)
}

/** An element with a name in the server's language besides its stored name. */
abstract class XdLocalizableField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdLocalizableField>("LocalizableField", LegacyStoreContainer)

    var localizedName by xdStringProp()

    override val presentation: String get() = localizedName ?: name
}

class XdEnumBundleElement(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdEnumBundleElement>("EnumBundleElement", LegacyStoreContainer)
}

/** A state; a resolved one marks its issues resolved. */
class XdState(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdState>("StateBundleElement", LegacyStoreContainer)

    var resolved by xdBooleanProp()

    val isResolved: Boolean get() = resolved
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>("VersionBundleElement", LegacyStoreContainer)

    var archived by xdBooleanProp()
    var released by xdBooleanProp()
    var releaseDate by xdNullableLongProp()
}

class XdEnumBundle(entity: Entity) : XdFieldBundle<XdEnumBundleElement>(entity) {
    companion object : XdNaturalEntityType<XdEnumBundle>("EnumBundle", LegacyStoreContainer)

    override fun newElement() = XdEnumBundleElement.new()
}

class XdStateBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    companion object : XdNaturalEntityType<XdStateBundle>("StateBundle", LegacyStoreContainer)

    override fun newElement() = XdState.new()
}

class XdVersionBundle(entity: Entity) : XdFieldBundle<XdProjectVersion>(entity) {
    companion object : XdNaturalEntityType<XdVersionBundle>("VersionBundle", LegacyStoreContainer)

    override fun newElement() = XdProjectVersion.new()
}

/** The users a user field can take: the individuals and the members of the groups. */
class XdUsersBundle(entity: Entity) : XdBundle<XdUser>(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>("UsersBundle", LegacyStoreContainer)

    val individuals by xdLink0_N(XdUser)
    val groups by xdLink0_N(XdUserGroup)

    val allUsers: XdQuery<XdUser>
        get() = (individuals.asSequence() + groups.asSequence().flatMap { it.users.asSequence() }).distinct().map { it.entity }.toList().asQuery(XdUser)

    override fun findElement(name: String): XdUser? = allUsers.asSequence().firstOrNull { it.login == name }
}

/** Told when an element is removed from a bundle. */
interface RemoveFieldHandler {
    fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>)
}
