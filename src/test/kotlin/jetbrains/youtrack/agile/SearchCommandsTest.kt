/*
 * Tests the board and sprint keywords in issue search and in commands. Names get a per-instance
 * suffix, so queries only match this test's boards. Helpers create DEMO boards and issues through
 * the REST API, as alice by default. ok fails on any status but 200, while search and command
 * return the raw response so refusals can be checked. withCurrentSprint gives a board a default
 * sprint and a separate current one, so the default-sprint and current-sprint keywords can be told
 * apart. Other tests cover the query check of synchronised boards and a switch of the server's
 * locale.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLEncoder

class SearchCommandsTest {
    private val json = ObjectMapper()
    /**
     * A base-36 nanoTime suffix; JUnit makes a new instance per test by default, so each test gets
     * its own board names.
     */
    private val unique = System.nanoTime().toString(36)

    /**
     * Asserts 200, with the body as the failure message, then parses the body.
     */
    private fun ok(method: String, path: String, login: String = "alice", body: String? = null): JsonNode =
        call(method, path, login, body).let { assertEquals(200, it.status, it.body); json.readTree(it.body) }

    /**
     * Needs at least one DEMO issue, because the project id is read from the first one found.
     */
    private fun projectId(): String = ok("GET", "/api/issues?query=project:%20DEMO&fields=project(id)")[0]["project"]["id"].asText()

    /** A scrum board on DEMO; its first sprint is "First Sprint". */
    private fun board(name: String, login: String = "alice", extra: String = ""): JsonNode =
        ok("POST", "/api/agiles?template=scrum&fields=id,sprints(id,name)", login, """{"name":"$name","projects":[{"id":"${projectId()}"}]$extra}""")

    private fun issue(summary: String): JsonNode = ok("POST", "/api/issues?fields=id,idReadable", body = """{"project":{"shortName":"DEMO"},"summary":"$summary"}""")

    /**
     * URLEncoder writes spaces as a form-style +, so they are sent as %20 instead; the raw
     * response is returned for error checks.
     */
    private fun search(query: String, login: String = "alice") =
        call("GET", "/api/issues?fields=idReadable&query=" + URLEncoder.encode(query, "UTF-8").replace("+", "%20"), login)

    private fun found(query: String, login: String = "alice"): Set<String> =
        search(query, login).let { assertEquals(200, it.status, it.body); json.readTree(it.body).map { i -> i["idReadable"].asText() }.toSet() }

    /**
     * The issue is named by its readable id; the response stays raw so refusals and the commands'
     * presentations can be read.
     */
    private fun command(command: String, issue: JsonNode, login: String = "alice") =
        call("POST", "/api/commands", login, """{"query":"$command","issues":[{"idReadable":"${issue["idReadable"].asText()}"}]}""")

    private fun sprintIssues(board: JsonNode, sprintId: String): Set<String> =
        ok("GET", "/api/agiles/${board["id"].asText()}/sprints/$sprintId?fields=issues(idReadable)")["issues"].map { it["idReadable"].asText() }.toSet()

    /** A second sprint running now (so the current one), besides the board's first (made its default). */
    private fun withCurrentSprint(board: JsonNode, name: String): String {
        val id = board["id"].asText()
        val now = System.currentTimeMillis()
        // The first sprint is made default before the second exists, so the default and current
        // sprints differ.
        ok("POST", "/api/agiles/$id?fields=id", body = """{"sprintsSettings":{"defaultSprint":{"id":"${board["sprints"][0]["id"].asText()}"}}}""")
        // A start before now and a finish after it make this sprint the current one.
        return ok("POST", "/api/agiles/$id/sprints?fields=id", body = """{"name":"$name","start":${now - 86400000},"finish":${now + 86400000}}""")["id"].asText()
    }

    @Test
    fun `board and sprint keywords find the issues of a sprint, follow renames and refuse unknown names`() {
        val board = board("S$unique")
        val id = board["id"].asText()
        val nowSprint = withCurrentSprint(board, "Now $unique")
        val first = issue("first sprint issue")
        val now = issue("current sprint issue")
        // Issues are added to sprints by entity id, while searches return readable ids.
        ok("POST", "/api/agiles/$id/sprints/${board["sprints"][0]["id"].asText()}/issues", body = """{"id":"${first["id"].asText()}"}""")
        ok("POST", "/api/agiles/$id/sprints/$nowSprint/issues", body = """{"id":"${now["id"].asText()}"}""")
        val a = first["idReadable"].asText()
        val b = now["idReadable"].asText()

        // Braces hold sprint names that contain spaces.
        assertEquals(setOf(a), found("Board S$unique: {First Sprint}"))
        assertEquals(setOf(b), found("Board S$unique: {current sprint}"))
        // The default sprint is the first one, as set by withCurrentSprint.
        assertEquals(setOf(a), found("Board S$unique: {default sprint}"))
        // A sprint's name alone after # finds its issues without naming the board.
        assertEquals(setOf(b), found("#{Now $unique}"))
        // has: with the board matches issues in any of its sprints.
        assertEquals(setOf(a, b), found("has: {Board S$unique}"))
        // The negation still finds other issues, but neither of the board's.
        found("has: -{Board S$unique}").let { assertTrue(it.isNotEmpty() && a !in it && b !in it, it.toString()) }

        // Both the board and its current sprint are renamed, and the new names find the same
        // issue.
        ok("POST", "/api/agiles/$id?fields=id", body = """{"name":"R$unique"}""")
        ok("POST", "/api/agiles/$id/sprints/$nowSprint?fields=id", body = """{"name":"Later $unique"}""")
        assertEquals(setOf(b), found("Board R$unique: {Later $unique}"))
        // The old board name no longer works in a query: 400.
        assertEquals(400, search("Board S$unique: {First Sprint}").status)
        // An unknown sprint gives a 400 whose message names it.
        search("Board R$unique: {No such sprint}").let { assertEquals(400, it.status, it.body); assertTrue(it.body.contains("No such sprint"), it.body) }

        // a board without sprints answers to has: only
        ok("POST", "/api/agiles/$id?fields=id", body = """{"sprintsSettings":{"disableSprints":true}}""")
        assertEquals(400, search("Board R$unique: {First Sprint}").status)
        assertTrue(b in found("has: {Board R$unique}"))
    }

    @Test
    fun `sprint commands move an issue between sprints and take it off the board`() {
        val board = board("C$unique")
        val first = board["sprints"][0]["id"].asText()
        val nowSprint = withCurrentSprint(board, "Cur $unique")
        val issue = issue("commanded issue")
        val id = issue["idReadable"].asText()

        // Board plus a sprint name puts the issue in that sprint.
        assertEquals(200, command("Board C$unique {First Sprint}", issue).status)
        assertEquals(setOf(id), sprintIssues(board, first))
        // add without a sprint puts the issue in the current sprint.
        assertEquals(200, command("add Board C$unique", issue).status)
        assertEquals(setOf(id), sprintIssues(board, nowSprint))
        // The default sprint keyword resolves to the first sprint again.
        assertEquals(200, command("Board C$unique {default sprint}", issue).status)
        assertEquals(setOf(id), sprintIssues(board, first))
        // remove takes the issue off every sprint of the board.
        assertEquals(200, command("remove Board C$unique", issue).status)
        assertEquals(emptySet<String>(), sprintIssues(board, first) + sprintIssues(board, nowSprint))

        // names with markup are escaped in the commands' presentations
        val marked = board("M<u>$unique")
        ok("POST", "/api/agiles/${marked["id"].asText()}/sprints?fields=id", body = """{"name":"<i>$unique"}""")
        // Runs the command and returns the first of its presentations.
        fun shown(query: String) = json.readTree(command(query, issue).body)["commands"][0].asText()
        // The sprint name appears quoted inside a bold span, with its < and > escaped.
        assertEquals("Set sprint <span class=\"bold\">\"&lt;i&gt;$unique\"</span>", shown("Board M<u>$unique <i>$unique"))
        assertEquals("Remove issue from board M&lt;u&gt;$unique", shown("remove Board M<u>$unique"))
    }

    @Test
    fun `a reader who may see a board but not change sprints is refused by the board's command`() {
        // Made by root and visible to the users of its projects, so carol sees it but may not
        // change its sprints.
        val board = board("P$unique", "root", ""","visibleForProjectBased":true""")
        val issue = issue("reader's issue")
        command("Board P$unique {First Sprint}", issue, "carol").let {
            assertEquals(403, it.status, it.body)
            // The refusal names the board.
            assertTrue(it.body.contains("P$unique"), it.body)
        }
        // Empty only because nothing is on the board yet; after bob's command carol finds the
        // issue.
        assertEquals(emptySet<String>(), found("has: {Board P$unique}", "carol"))
        assertEquals(200, command("Board P$unique {First Sprint}", issue, "bob").status)
        assertEquals(setOf(issue["idReadable"].asText()), found("has: {Board P$unique}", "carol"))
    }

    @Test
    fun `the board query check reports the analyzers' errors and warnings`() {
        val board = board("Q$unique")
        val id = board["id"].asText()
        // any field will do as the sync field: the check looks at the query
        val field = ok("GET", "/api/agiles/$id?fields=columnSettings(field(id))")["columnSettings"]["field"]["id"].asText()
        // Each call switches the board to a sync field with the given text as its board query,
        // then reads back the board's status.
        fun status(query: String): JsonNode {
            ok("POST", "/api/agiles/$id", body = """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"$field"},"explicitQuery":"$query"}}""")
            BoardsTest.waitForJobs(id) // switching to the sync field migrates the board in a job
            return ok("GET", "/api/agiles/$id?fields=status(valid,errors,warnings)")["status"]
        }

        // The board query may not use this board's own keyword, so the board is invalid.
        status("Board Q$unique: {First Sprint}").let {
            assertEquals(false, it["valid"].asBoolean())
            assertEquals(listOf("The board query cannot refer to this board"), it["errors"].map { e -> e.asText() })
        }
        // Each of these queries leaves the board valid but adds the matching warning.
        mapOf("#Bug" to "The board query contains values without field names", "has: Assignee" to "The board query uses the has keyword",
            "saved search: {Demo backlog}" to "The board query refers to a saved search", "export" to "Text search is not allowed in the board query",
            "created: today" to "The board query uses time-based filters", "work author: bob" to "The board query uses time tracking fields",
        ).forEach { (query, warning) ->
            val status = status(query)
            assertTrue(status["valid"].asBoolean() && status["warnings"].any { it.asText() == warning }, "$query: $status")
        }
        // A plain field query raises none of the board-query warnings.
        assertTrue(status("Type: Bug")["warnings"].none { it.asText().startsWith("The board query") })
    }

    @Test
    fun `the server's language switch runs the plug-in's translators`() {
        val board = board("L$unique")
        val issue = issue("translated issue")
        ok("POST", "/api/agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}/issues", body = """{"id":"${issue["id"].asText()}"}""")
        // root switches the server's language; it is set back to en below.
        ok("POST", "/api/admin/locale", "root", """{"locale":"de"}""")
        // the messages file is the only translation: the time tracking field gets its name from it, the board's keywords stay
        assertEquals("Estimation", ok("GET", "/api/agiles/${board["id"].asText()}?fields=estimationField(localizedName)")["estimationField"]["localizedName"].asText())
        // The English keyword current sprint still works under de.
        assertEquals(setOf(issue["idReadable"].asText()), found("Board L$unique: {current sprint}"))
        ok("POST", "/api/admin/locale", "root", """{"locale":"en"}""")
    }
}
