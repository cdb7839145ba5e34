// Stand-in for the YouTrack tracker's search and commands: the persistent class of saved queries (type "SavedQuery").
package jetbrains.charisma.smartui.watchFolder

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.parser.UsedValuesUtil
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class SavedQueryImpl : BasePersistentClassImpl() {
    override fun run() = DnqUtils.setPersistentClassInstance("SavedQuery", this)

    /** The projects the query of [savedQuery] names in `project:` clauses. */
    fun getQueryProjects(savedQuery: Entity): Iterable<Entity> {
        val parseResult = parser.parse(emptyList(), savedQuery.toXd<XdSavedQuery>().query.orEmpty(), Context())
        return UsedValuesUtil.getFieldValues(parseResult)[predefinedFieldProject].orEmpty()
            .mapNotNull { (it.fieldValue.fieldValue as? XdProject)?.entity }.distinct()
    }

    companion object {
        /** The saved queries of [user]. */
        @JvmStatic
        fun getSavedQueries(user: Entity): Iterable<Entity> =
            XdSavedQuery.all().asSequence().filter { it.owner.entity == user }.map { it.entity }.toList()
    }
}
