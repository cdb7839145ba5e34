/*
 * Exposes the SprintIssues constructor as a function that takes a sprint, two strings and an issue
 * class.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import kotlin.reflect.KClass

internal val SprintIssuesClosure2: (Sprint, String, String, KClass<out Issue>) -> SprintIssues = ::SprintIssues
