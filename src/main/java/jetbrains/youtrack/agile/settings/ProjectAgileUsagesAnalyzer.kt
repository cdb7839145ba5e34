/*
 * Reports one ProjectAgileUsage for each Agile that Agile.getAgilesWithSelectedProject returns for
 * the given project.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsage
import jetbrains.charisma.persistent.ProjectUsagesAnalyzer

class ProjectAgileUsagesAnalyzer : ProjectUsagesAnalyzer {

    override fun getUsages(project: Project): Collection<ProjectUsage>
        = Agile.getAgilesWithSelectedProject(project).map { ProjectAgileUsage(project, it) }
}
