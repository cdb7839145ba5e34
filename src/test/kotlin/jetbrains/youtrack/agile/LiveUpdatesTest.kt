package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

class LiveUpdatesTest {
    private val json = ObjectMapper()

    /**
     * Only an "error" key in the body fails here; the HTTP status is not checked.
     */
    private fun read(answer: TestHost.Answer): JsonNode = json.readTree(answer.body).also { assertFalse(it.has("error"), answer.body) }

    private fun newIssue(project: String, summary: String) =
        read(call("POST", "/api/issues?fields=id,idReadable,project(id)", "root", """{"project":{"shortName":"$project"},"summary":"$summary"}"""))

    /** The stream of a ticket as [login] sees it: its lines, read on another thread. */
    private fun open(ticket: String, login: String, fields: String): Pair<LinkedBlockingQueue<String>, Stream<String>> {
        // Basic authentication with an empty password: "login:" encoded as Base64.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${TestHost.host.port}/api/eventSource?ticket=$ticket&fields=$fields"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:".toByteArray())).build()
        // ofLines gives a lazy stream, so send returns once the headers arrive and the events are
        // read as they come.
        val lines = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofLines()).body()
        val queue = LinkedBlockingQueue<String>()
        // The thread is a daemon so a read that never ends cannot keep the JVM alive. runCatching
        // swallows the failure raised when the stream is closed.
        Thread { runCatching { lines.forEach { queue.put(it) } } }.apply { isDaemon = true }.start()
        // The stream is returned so the caller can close it, which ends the reader thread.
        return queue to lines
    }

    /** The data of the next event named [name], skipping others (all lines seen go to [seen]). */
    private fun next(queue: LinkedBlockingQueue<String>, name: String, seen: MutableList<String>): JsonNode {
        // A data line counts only right after the matching "event:" line. Any line in between
        // resets the match, and each poll waits at most 10 s.
        var named = false
        while (true) {
            val line = queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("No $name event in $seen")
            seen += line
            // The space left after "data:" is ignored by the JSON parser.
            if (named && line.startsWith("data:")) return json.readTree(line.removePrefix("data:"))
            named = line == "event: $name"
        }
    }

    @Test
    fun `a sprint's stream carries other users' moves, reorders, re-estimates and removals of its issues, and nothing of an issue the subscriber may not read`() {
        // carol reads DEMO, not SIDE; alice's board, shared with her, shows both, root puts an issue of each on its sprint
        val demo = newIssue("DEMO", "Live demo issue")
        val side = newIssue("SIDE", "Live side issue")
        val readers = read(call("GET", "/api/groups?fields=id,name", "alice")).first { it["name"].asText() == "Readers" }["id"].asText()
        val board = read(call("POST", "/api/agiles?template=scrum&fields=id,sprints(id),columnSettings(columns(id,fieldValues(name)))", "alice",
            """{"name":"Live board","projects":[${demo["project"]},${side["project"]}],"visibleFor":{"id":"$readers"}}"""))
        val sprint = "/api/agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        for (issue in listOf(side, demo)) read(call("POST", "$sprint/issues?fields=id", "root", """{"id":"${issue["id"].asText()}"}"""))
        // The column whose first field value is In Progress.
        val inProgress = board["columnSettings"]["columns"].first { it["fieldValues"][0]["name"].asText() == "In Progress" }["id"].asText()

        // The ticket is taken as carol, so the stream is filtered by what she may read.
        val ticket = read(call("GET", "$sprint?fields=eventSourceTicket", "carol"))["eventSourceTicket"].asText()
        // One field list covers the cell, reorder, re-estimate and remove events.
        val (queue, stream) = open(ticket, "carol", "id,issue(idReadable),column(id),row(id),reorders(moved(idReadable)),reestimatedIssue(idReadable),old,new,removedIssue(idReadable)")
        try {
            // SIDE moves first, so the first cell event being DEMO's shows that SIDE was left out.
            for (issue in listOf(side, demo)) read(call("POST", "/api/commands", "bob",
                """{"query":"State In Progress","issues":[{"idReadable":"${issue["idReadable"].asText()}"}]}"""))
            val seen = ArrayList<String>()
            val cell = next(queue, "sprintCellUpdate", seen)
            assertEquals(demo["idReadable"].asText(), cell["issue"]["idReadable"].asText(), seen.toString())
            assertEquals(inProgress, cell["column"]["id"].asText())
            // With no swimlanes, cells sit in the row "orphans". The cell path below joins that
            // row and the column id with a dot.
            assertEquals("orphans", cell["row"]["id"].asText())
            // moves in the cell's order and removals from the sprint: the subscriber learns of those she may read only
            for (issue in listOf(side, demo)) read(call("POST", "$sprint/board/orphanRow/cells/orphans.$inProgress/issueOrder?fields=id", "root",
                """{"moved":{"id":"${issue["id"].asText()}","${'$'}type":"Issue"}}"""))
            assertEquals(demo["idReadable"].asText(), next(queue, "sprintIssuesReorder", seen)["reorders"][0]["moved"]["idReadable"].asText())
            // a new estimation, in minutes of the board's estimation field
            read(call("POST", "/api/commands", "bob", """{"query":"Estimation 2h","issues":[{"idReadable":"${demo["idReadable"].asText()}"}]}"""))
            val estimate = next(queue, "sprintIssueReEstimate", seen)
            assertEquals(demo["idReadable"].asText(), estimate["reestimatedIssue"]["idReadable"].asText())
            // No estimation before the command, so old is null. 2h is 2 × 60 = 120 minutes.
            assertEquals(listOf(true, 120), listOf(estimate["old"].isNull, estimate["new"].asInt()))
            // Only the status is checked, as the answer to DELETE may carry no JSON.
            for (issue in listOf(side, demo)) assertEquals(200, call("DELETE", "$sprint/issues/${issue["id"].asText()}", "root").status)
            assertEquals(demo["idReadable"].asText(), next(queue, "sprintIssueRemove", seen)["removedIssue"]["idReadable"].asText())
            // Quoted JSON text of the id, so the check covers both SIDE's readable id and its
            // entity id.
            assertFalse(seen.any { side["idReadable"].asText() in it || "${side["id"]}" in it }, seen.toString())
        } finally {
            stream.close()
        }
    }

    @Test
    fun `a subscribed backlog's stream carries an issue another user makes match the backlog`() {
        val issue = newIssue("DEMO", "Live backlog issue")
        // Resolved first, so the issue is not in the backlog when the board is created.
        read(call("POST", "/api/commands", "root", """{"query":"State Fixed","issues":[{"idReadable":"${issue["idReadable"].asText()}"}]}"""))
        val board = read(call("POST", "/api/agiles?template=scrum&fields=id,sprints(id)", "alice", """{"name":"Live backlog board","projects":[${issue["project"]}]}"""))
        val agile = "/api/agiles/${board["id"].asText()}"
        val ticket = read(call("GET", "$agile/sprints/${board["sprints"][0]["id"].asText()}?fields=eventSourceTicket", "alice"))["eventSourceTicket"].asText()
        val (queue, stream) = open(ticket, "alice", "id,backlogIssue(idReadable),matchesSearch")
        try {
            val subscribed = read(call("POST", "$agile/backlogSubscription?fields=subscribe", "alice", """{"subscribe":true,"eventSourceTicketId":"$ticket","nodes":[]}"""))
            assertEquals(true, subscribed["subscribe"].asBoolean())
            // unresolved again, the issue joins the backlog (project DEMO, unresolved, on no sprint of the board)
            read(call("POST", "/api/commands", "bob", """{"query":"State Open","issues":[{"idReadable":"${issue["idReadable"].asText()}"}]}"""))
            // The seen lines are not needed here and are dropped.
            val added = next(queue, "backlogIssueAdd", ArrayList())
            assertEquals(issue["idReadable"].asText(), added["backlogIssue"]["idReadable"].asText())
            assertEquals(true, added["matchesSearch"].asBoolean())
        } finally {
            stream.close()
        }
    }

    @Test
    fun `right after a board is synchronised with a field, its sprint's stream carries issues leaving the value or the board's projects`() {
        val issues = listOf("Live versioned", "Live moved").map { newIssue("DEMO", it) }
        // Both issues carry 2.0 before the board is synchronised, so both start on its 2.0 sprint.
        for (issue in issues) read(call("POST", "/api/commands", "root", """{"query":"Fix versions 2.0","issues":[{"idReadable":"${issue["idReadable"].asText()}"}]}"""))
        val board = "/api/agiles/" + read(call("POST", "/api/agiles?template=scrum&fields=id", "root", """{"name":"Live sync board","projects":[${issues[0]["project"]}]}"""))["id"].asText()
        val field = read(call("GET", "/api/admin/fields/Fix%20versions", "root"))["id"].asText()
        read(call("POST", board, "root", """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"$field"}}}"""))
        // The synchronised sprint appears after a job runs. Up to 50 tries 100 ms apart, and !!
        // fails if it never shows.
        val sprint = (1..50).firstNotNullOfOrNull { _ ->
            read(call("GET", "$board?fields=sprints(id,name)", "root"))["sprints"].firstOrNull { it["name"].asText() == "2.0" } ?: run { Thread.sleep(100); null }
        }!!["id"].asText()
        val ticket = read(call("GET", "$board/sprints/$sprint?fields=eventSourceTicket", "root"))["eventSourceTicket"].asText()
        val (queue, stream) = open(ticket, "root", "id,removedIssue(id)")
        try {
            val seen = ArrayList<String>()
            read(call("POST", "/api/commands", "root", """{"query":"remove Fix versions 2.0","issues":[{"idReadable":"${issues[0]["idReadable"].asText()}"}]}"""))
            assertEquals(issues[0]["id"].asText(), next(queue, "sprintIssueRemove", seen)["removedIssue"]["id"].asText())
            // SIDE is not a project of the board, so the move takes the issue off the sprint.
            read(call("POST", "/api/admin/issues/${issues[1]["id"].asText()}/move", "root", """{"project":"SIDE"}"""))
            assertEquals(issues[1]["id"].asText(), next(queue, "sprintIssueRemove", seen)["removedIssue"]["id"].asText())
        } finally {
            stream.close()
        }
    }
}
