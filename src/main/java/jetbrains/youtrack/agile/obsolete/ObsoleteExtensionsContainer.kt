/*
 * Declares a deprecated extension on XdProjectVersion that takes a project but returns null for
 * every receiver and argument, so no sprint is ever found through it.
 */
package jetbrains.youtrack.agile.obsolete

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.persistent.XdProject

/**
 * Neither the version nor the project is read, and callers must handle the null result.
 */
@Deprecated("Initially it was deprecated to remove dependency from CF to Agile")
@ApiMethod(scopes = [])
@ApiJsIgnore
@ApiDoc("@deprecated")
fun XdProjectVersion.getSprint(project: XdProject): XdSprint? = null
