// Stand-in for the YouTrack tracker's search and commands: the date field service, for callers that ask for it by function.
package jetbrains.charisma.parser

fun getDateFieldService() = DateFieldService
