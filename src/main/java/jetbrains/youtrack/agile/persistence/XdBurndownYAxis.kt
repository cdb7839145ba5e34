/*
 * Exposes the stored burndown y-axis values as XdEntity wrappers over legacy BurndownYAxisImpl
 * entities.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.BurndownYAxisImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

class XdBurndownYAxis(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<BurndownYAxisImpl, XdBurndownYAxis>() {
        /**
         * Each read calls get() again and wraps the result anew, with nothing cached here; the two
         * properties below work the same way.
         */
        val COUNT: XdBurndownYAxis
            get() = BurndownYAxisImpl.COUNT.get().toXd()

        val ESTIMATION: XdBurndownYAxis
            get() = BurndownYAxisImpl.ESTIMATION.get().toXd()

        val ESTIMATION_AND_SPENT_TIME: XdBurndownYAxis
            get() = BurndownYAxisImpl.ESTIMATION_AND_SPENT_TIME.get().toXd()
    }
}
