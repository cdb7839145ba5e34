/*
 * Implements by hand the property reference that visitedSprints uses to reach its parent end,
 * giving reflective get and set, owner class, name and JVM getter signature.
 */
package jetbrains.youtrack.agile.persistence

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Reference to XdAgileUserProfileSprint::profile, the opposite end of XdAgileUserProfile.visitedSprints
internal object XdAgileUserProfileVisitedSprintsClosure2 : MutablePropertyReference1() {
    /**
     * Throws ClassCastException if the receiver is not an XdAgileUserProfileSprint.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as XdAgileUserProfileSprint).profile
    }
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdAgileUserProfileSprint).profile = value as XdAgileUserProfile
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdAgileUserProfileSprint::class.java)
    }
    override val name: kotlin.String
        get() = "profile"
    /**
     * The JVM descriptor of the profile getter.
     */
    override fun getSignature(): kotlin.String {
        return "getProfile()Ljetbrains/youtrack/agile/persistence/XdAgileUserProfile;"
    }
}
