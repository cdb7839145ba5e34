/*
 * Reports the sprints an issue belongs to and turns each one into a link with display text.
 * getSprintLinks builds on getIssueSprints, which resolves the issue's project and asks the sprint
 * listener container for its sprints, passing a read-access check on boards. Also supplies the
 * command prefix for boards.
 */
package jetbrains.youtrack.agile.plugin

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.plugins.IssueBoardsProvider
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.getBoardPrefix
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl
import jetbrains.youtrack.agile.sprint.persistent.SprintRestUtil
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import org.springframework.stereotype.Service

@Service("issueBoardsProvider")
class IssueBoardsProviderImpl : IssueBoardsProvider {
    /**
     * A sprint with no agile association maps to null and is dropped by filterNotNull, so fewer
     * links than sprints can result.
     */
    override fun getSprintLinks(issue: Entity): Collection<IssueBoardsProvider.SprintLink> =
            getIssueSprints(issue).map { sprint ->
                AssociationSemantics.getToOne(sprint, "agile")?.let(::XdAgile)?.let { agile ->
                    val sprintText = if (agile.disableSprints) {
                        agile.name // do not display sprint name if sprints are disabled in the agile
                    } else {
                        "${agile.name} (${(sprint.asPersistentClass() as SprintImpl).getName(sprint)})"
                    }
                    IssueBoardsProvider.SprintLink(SprintRestUtil.getSprintUrl(sprint, issue), sprintText)
                }
            }.filterNotNull()

    /**
     * An issue without a project association yields an empty list.
     */
    override fun getIssueSprints(issue: Entity): List<Entity> =
            AssociationSemantics.getToOne(issue, "project")?.let { issueProject ->
                val accessibilityCache = HashMap<XdAgile, Boolean>()
                SprintListenerContainer.getAllIssueSprints(issue as TransientEntity, issueProject, false,
                        { agile: XdAgile -> accessibilityCache.getOrPut(agile) { agile.isAccessible(Operation.READ) } }
                )
                        .map { it.entity }.toList()
            } ?: emptyList()

    /**
     * Joins the add command's name, localized for the server locale, to the board prefix with a
     * single space.
     */
    override fun getBoardCommandPrefix(): String = "${PredefinedCommandType.add.getName(localizer.serverLocale)} ${getBoardPrefix()}"
}
