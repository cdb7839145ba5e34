/*
 * Exposes a persisted XdWipLimit as a REST entity with an optional link to its column and optional
 * min and max bounds. Both bounds go through wip_limit_integer_nullable, so a value of zero or
 * less is stored and read as null. updateFrom copies the bounds from another entity after the base
 * update.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.gaprest.db.helpers.BidirWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

import kotlinx.dnq.toXd

open class WIPLimit : XdDatabaseEntity() {
    /**
     * Converts the underlying entity on each access instead of caching the wrapper.
     */
    override val xdEntity: XdWipLimit get() = entity.toXd()

    // bidirectional link to the column, the opposite end is AgileColumn.wipLimit
    var column: AgileColumn? by nullableDelegate {
        BidirWrapper<WIPLimit, AgileColumn>(AgileColumn::class.java, AgileColumn::wipLimit.name,
                LinkMetaData(null, ChildLinkResourceFactory()))
    }

    var min by wip_limit_integer_nullable()

    var max by wip_limit_integer_nullable()

    /**
     * Base fields are updated first, then only min and max are copied; the column link is not
     * touched here.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(this, that, WIPLimit::min)
        apply(this, that, WIPLimit::max)
    }
}
