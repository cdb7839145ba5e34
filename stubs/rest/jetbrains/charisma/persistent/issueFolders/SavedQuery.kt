// Stand-in for the YouTrack tracker's REST framework: saved searches as gap entities.
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.gap.resource.metadata.string
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.toXd

open class SavedQuery : XdDatabaseEntity() {
    override val xdEntity: XdSavedQuery get() = entity.toXd()

    var name by string()
    var query by string()

    val mpsClass: SavedQueryImpl get() = DnqUtils.getPersistentClassInstance(entity, "SavedQuery") as SavedQueryImpl
}
