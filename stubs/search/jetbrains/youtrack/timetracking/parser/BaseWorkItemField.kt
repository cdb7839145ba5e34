// Stand-in for the YouTrack tracker's search and commands: the base of the time tracking (work item) search fields.
package jetbrains.youtrack.timetracking.parser

import jetbrains.charisma.smartui.keyword.HostField

/** The stand-in keeps no work items, so it makes no such field; boards warn about them in their queries. */
abstract class BaseWorkItemField(name: String) : HostField(name)
