// Stand-in for the YouTrack tracker's search and commands: errors of a query.
package jetbrains.charisma.smartui.parser.searchRequest

import jetbrains.youtrack.api.parser.IContext

/** An error at [start]..[end] of the query text. */
class ParseError(val message: String, val start: Int, val end: Int) {
    override fun toString() = "$message at $start"
}

/** A query ([fieldName] says whose) that doesn't parse. */
class ParseErrorException(errors: List<ParseError>, context: IContext, fieldName: String, message: String) :
    RuntimeException("$message ($fieldName): " + errors.joinToString())
