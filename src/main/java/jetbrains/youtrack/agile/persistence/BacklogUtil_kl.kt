/*
 * Checks whether an issue satisfies an agile board's backlog query, and returns false when the
 * query has parse errors or evaluation throws.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogger

val log: KLogger
    get() = XdAgile.logger()

fun XdAgile.issueMatchesBacklog(issue: XdIssue): Boolean {
    try {
        val ctx = Context()
        val query = this.backlog?.query ?: ""
        val parseResult = parser.parse(listOf(), query, ctx)
        // Both parsing and matching use the logged-in user, so the result can differ per user.
        return parseResult.getParseErrors(ctx, loggedInUser).isEmpty() && parseResult.matchesIssue(issue.entity, ctx, loggedInUser)
    } catch (e: Throwable) {
        // Any Throwable is logged and reported as no match instead of propagating.
        log.error(e) { "Cannot check if issue matches backlog" }
        return false
    }
}
