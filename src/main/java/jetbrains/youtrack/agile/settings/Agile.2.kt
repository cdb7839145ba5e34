package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.Localization

fun Agile.hasArchivedProjects() = projects.any { (it as Project).archived }

fun Agile.checkProjects() {
    projects.forEach {
        it as Project
        if (it.archived) {
            throw BadRequestException(Localization.cantHaveArchivedProject(it.name ?: ""))
        }
    }
}
