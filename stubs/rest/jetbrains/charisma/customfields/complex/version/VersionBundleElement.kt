// Stand-in for the YouTrack tracker's REST framework: versions (values of version bundles) as gap entities.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import kotlinx.dnq.toXd

open class VersionBundleElement : BundleElement() {
    override val xdEntity: XdProjectVersion get() = entity.toXd()

    var releaseDate: Long?
        get() = xdEntity.releaseDate
        set(value) {
            xdEntity.releaseDate = value
        }
}
