// Stand-in for the YouTrack tracker's REST framework: an entity there is one of, not stored as such.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.metadata.DelegateProvider

open class SingletonEntity : DelegateProvider<SingletonEntity>() {
    override val id: String get() = javaClass.simpleName
}
