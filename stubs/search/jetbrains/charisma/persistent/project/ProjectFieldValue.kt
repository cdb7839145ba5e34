// Stand-in for the YouTrack tracker's search and commands: a project as a value of the `project` search field.
package jetbrains.charisma.persistent.project

import jetbrains.charisma.smartui.keyword.HostFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdProject

class ProjectFieldValue(project: XdProject, field: IField) : HostFieldValue<XdProject>(project, project.shortName, field)
