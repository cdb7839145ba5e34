/*
 * Drives a sprint board end to end over the REST API. Each test builds a SprintBoard, which makes
 * a scrum board on DEMO, takes its first sprint and creates one card per given state in it. The
 * test then posts to cell, row and order paths and reads the board back with field selections. The
 * helpers from BoardsTest and SprintsTest do the HTTP calls and the JSON parsing. json fails on
 * any status but 200, so refusals go through call and check the status themselves. Cell ids are
 * the row id and the column id joined by a dot, and orphans is the id of the row that holds cards
 * in no swimlane.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.agile.BoardsTest.Companion.board
import jetbrains.youtrack.agile.BoardsTest.Companion.json
import jetbrains.youtrack.agile.BoardsTest.Companion.names
import jetbrains.youtrack.agile.SprintsTest.Companion.addIssue
import jetbrains.youtrack.agile.SprintsTest.Companion.firstSprint
import jetbrains.youtrack.agile.SprintsTest.Companion.newIssue
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The sprint board: cells, card moves, swimlane rows, drafts and issue lookup (issue 14). */
class BoardViewTest {
    /**
     * The constructor makes the board, its sprint and its cards in declaration order, so id and
     * sprint are set before the card initializer uses them. Card i gets estimation 60*(i+1), for
     * example 60, 120 and 180 for three states. Each card is added to the sprint as soon as it is
     * made, so issues keeps the order of the given states.
     */
    private class SprintBoard(name: String, states: List<String>) {
        val id = board(name)
        val sprint = firstSprint(id)
        val path = "/api/agiles/$id/sprints/$sprint/board"
        val issues = states.mapIndexed { i, state -> newIssue("$name card $i", state, estimation = 60 * (i + 1)).also { addIssue(id, sprint, it) } }

        /**
         * Any extra query parameter can follow the fields value in the string, as the issuesQuery
         * filter does below.
         */
        fun read(fields: String, login: String = "alice") = json("GET", "$path?fields=$fields", login)

        /** Issue ids per cell id. */
        fun cells(row: JsonNode) = row["cells"].associate { cell -> cell["id"].asText() to cell["issues"].map { it["id"].asText() } }

        /**
         * Read lazily, once, on first use. Keys are presentations such as Open, In Progress and
         * Fixed, and the values are the ids that make up cell ids.
         */
        val columns: Map<String, String> by lazy { read("columns(id,agileColumn(presentation))")["columns"].associate { it["agileColumn"]["presentation"].asText() to it["id"].asText() } }
    }

    @Test
    fun `the board shows each card in its column's cell with the estimation total`() {
        val board = SprintBoard("Shown board", listOf("Open", "In Progress", "Fixed"))
        // One read gives the cells of the orphan row, the notOnBoardCount and the board's
        // estimation total. The count is 0 here because each card's state has a column.
        val read = board.read("orphanRow(cells(id,issues(id))),notOnBoardCount,timeTrackingData(estimation)")
        val cells = board.cells(read["orphanRow"])
        listOf("Open", "In Progress", "Fixed").forEachIndexed { i, state ->
            assertEquals(listOf(board.issues[i]), cells["orphans.${board.columns[state]}"])
        }
        assertEquals(0, read["notOnBoardCount"].asInt())
        // issuesQuery narrows the cards shown: with State: Fixed, only the third card is left in
        // any cell.
        val filtered = board.cells(board.read("orphanRow(cells(id,issues(id)))&issuesQuery=State:%20Fixed")["orphanRow"])
        assertEquals(listOf(board.issues[2]), filtered.values.flatten())
        // The total is the sum of the card estimations made in the constructor: 60 + 120 + 180 =
        // 360.
        assertEquals(60 + 120 + 180, read["timeTrackingData"]["estimation"].asInt())
    }

    @Test
    fun `cards move between columns and are reordered within a cell`() {
        val board = SprintBoard("Moves board", listOf("Open", "Open"))
        val (first, second) = board.issues
        val progress = "orphans.${board.columns["In Progress"]}"
        // Posting a card to a cell's issues moves it there and sets its State to the column's
        // value. The query checks this for both cards, with the two-word value in braces encoded
        // as %7B and %7D.
        board.issues.forEach { json("POST", "${board.path}/orphanRow/cells/$progress/issues", body = """{"id":"$it"}""") }
        assertTrue(names(json("GET", "/api/issues?fields=id&query=State:%20%7BIn%20Progress%7D"), "id").containsAll(board.issues))

        // Card ids of the orphan row's In Progress cell, top to bottom.
        fun order() = board.cells(board.read("orphanRow(cells(id,issues(id)))")["orphanRow"])[progress]
        // The moved card goes right after the leading one: moving first after second gives
        // [second, first], and the next call swaps them back.
        json("POST", "${board.path}/orphanRow/cells/$progress/issueOrder", body = """{"moved":{"id":"$first"},"leading":{"id":"$second"}}""")
        assertEquals(listOf(second, first), order())
        json("POST", "${board.path}/orphanRow/cells/$progress/issueOrder", body = """{"moved":{"id":"$second"},"leading":{"id":"$first"}}""")
        assertEquals(listOf(first, second), order())
    }

    @Test
    fun `swimlane rows take cards and are collapsed for one user only`() {
        val board = SprintBoard("Swimlane rows board", listOf("Open"))
        // Swimlane field ids are taken from availableColumnFields, the fields the board offers.
        val priority = json("GET", "/api/agiles/${board.id}?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Priority" }["id"].asText()
        val developers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Developers" }["id"].asText()
        // Shares the board with Developers and turns on rows by Priority. The rows are expected in
        // the order Critical, Normal, Minor.
        json("POST", "/api/agiles/${board.id}", body = """{"visibleFor":{"id":"$developers"},
            "swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"$priority"}}}""")
        val rows = board.read("swimlanes(id,name)")["swimlanes"].associate { it["name"].asText() to it["id"].asText() }
        assertEquals(listOf("Critical", "Normal", "Minor"), rows.keys.toList())

        val minor = rows.getValue("Minor")
        val cell = "$minor.${board.columns["Fixed"]}"
        // Dropping a card into the Minor row's Fixed cell sets both of the card's fields, which
        // the issue query on the following line checks.
        json("POST", "${board.path}/swimlanes/$minor/cells/$cell/issues", body = """{"id":"${board.issues[0]}"}""")
        val swimlane = board.read("swimlanes(id,cells(id,issues(id)))")["swimlanes"].first { it["id"].asText() == minor }
        assertEquals(listOf(board.issues[0]), board.cells(swimlane)[cell])
        assertTrue(board.issues[0] in names(json("GET", "/api/issues?fields=id&query=Priority:%20Minor%20State:%20Fixed"), "id"))

        // Collapsing is stored per user: the caller sees the row collapsed and another login does
        // not.
        json("POST", "${board.path}/swimlanes/$minor", body = """{"collapsed":true}""")
        fun collapsed(login: String) = board.read("swimlanes(id,collapsed)", login)["swimlanes"].first { it["id"].asText() == minor }["collapsed"].asBoolean()
        assertTrue(collapsed("alice"))
        assertEquals(false, collapsed("bob"))

        // by a date: the card made today is in today's row
        json("POST", "/api/agiles/${board.id}", body = """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"created"}}}""")
        // With a date field, the rows are named by relative day. Every card was made today, so all
        // of them land in the created: today row.
        val today = board.read("swimlanes(name,cells(issues(id)))")["swimlanes"].first { it["name"].asText() == "created: today" }
        assertEquals(board.issues, board.cells(today).values.flatten())

        // by a date field: a card moved to tomorrow's row is due tomorrow; a period field is refused
        fun byField(name: String) = """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"${json("GET", "/api/admin/fields/${name.replace(" ", "%20")}", "root")["id"].asText()}"}}}"""
        // byField looks up the admin field of that name as root, with spaces encoded as %20.
        // Estimation has no single-value type, so it is refused with 400 and that message.
        call("POST", "/api/agiles/${board.id}", "alice", byField("Estimation")).let { assertEquals(400, it.status, it.body); assertTrue(it.body.contains("Field should have a single-value type"), it.body) }
        json("POST", "/api/agiles/${board.id}", body = byField("Due date"))
        // Moving a card into the Due date: tomorrow row sets its due date. The query uses
        // LocalDate.toString, which gives the ISO date of tomorrow.
        val tomorrow = board.read("swimlanes(id,name)")["swimlanes"].first { it["name"].asText() == "Due date: tomorrow" }["id"].asText()
        json("POST", "${board.path}/swimlanes/$tomorrow/cells/$tomorrow.${board.columns["Fixed"]}/issues", body = """{"id":"${board.issues[0]}"}""")
        assertEquals(listOf(board.issues[0]), names(json("GET", "/api/issues?fields=id&query=Due%20date:%20${java.time.LocalDate.now().plusDays(1)}"), "id"))
    }

    @Test
    fun `issue swimlanes are added, reordered and removed`() {
        // No cards here: the rows under test are issues, not field values.
        val board = SprintBoard("Issue rows board", listOf())
        val type = json("GET", "/api/agiles/${board.id}?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Type" }["id"].asText()
        json("POST", "/api/agiles/${board.id}", body = """{"swimlaneSettings":{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":true,"field":{"id":"$type"},"values":[{"name":"Feature"},{"name":"Bug"}]}}""")
        // The ids of DEMO-1 and DEMO-2, named bug and feature here. Each one becomes a row when it
        // is posted as an IssueBasedSwimlane.
        val (bug, feature) = listOf("DEMO-1", "DEMO-2").map { BoardsTest.issueId(it) }
        listOf(bug, feature).forEach { json("POST", "${board.path}/swimlanes", body = """{"${'$'}type":"IssueBasedSwimlane","issue":{"id":"$it"}}""") }
        fun rows() = board.read("swimlanes(id)")["swimlanes"].map { it["id"].asText() }
        // An issue row has the issue's id as its own id, and rows keep the order they were added
        // in.
        assertEquals(listOf(bug, feature), rows())
        // The same rule as for cards: the moved row is placed after the leading one.
        json("POST", "${board.path}/swimlaneOrder", body = """{"moved":{"id":"$bug"},"leading":{"id":"$feature"}}""")
        assertEquals(listOf(feature, bug), rows())
        // An issue row can be deleted, unlike the Priority rows in the refusals test.
        json("DELETE", "${board.path}/swimlanes/$bug")
        assertEquals(listOf(feature), rows())
    }

    @Test
    fun `a draft made in a cell belongs to that cell and its author`() {
        val board = SprintBoard("Draft board", listOf())
        val progress = "orphans.${board.columns["In Progress"]}"
        // A draft is made in one cell and read back from that same cell. The Open cell has none
        // and answers 404.
        val draft = json("POST", "${board.path}/orphanRow/cells/$progress/draftIssue?fields=id,summary", body = """{"summary":"Half an idea"}""")
        assertEquals("Half an idea", draft["summary"].asText())
        assertEquals(draft["id"], json("GET", "${board.path}/orphanRow/cells/$progress/draftIssue?fields=id")["id"])
        assertEquals(404, call("GET", "${board.path}/orphanRow/cells/orphans.${board.columns["Open"]}/draftIssue?fields=id", "alice").status)

        val readers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Readers" }["id"].asText()
        // After the board is shared with Readers, a draft from the login that is only let read is
        // refused with 400 and the cell message.
        json("POST", "/api/agiles/${board.id}", body = """{"visibleFor":{"id":"$readers"}}""")
        val refused = call("POST", "${board.path}/orphanRow/cells/$progress/draftIssue", "carol", """{"summary":"Not allowed"}""")
        assertEquals(400, refused.status)
        assertTrue(refused.body.contains(Localization.cantCreateInCell()), refused.body)
        // Drafts belong to their author: another login, even root, finds none in the same cell.
        assertEquals(404, call("GET", "${board.path}/orphanRow/cells/$progress/draftIssue?fields=id", "root").status)
    }

    @Test
    fun `refused board requests answer 400`() {
        val board = SprintBoard("Refusals board", listOf("Open", "Open"))
        val open = "orphans.${board.columns["Open"]}"
        val issue = newIssue("Not a draft")
        // A cell also takes a list of issues on its own path. An ordinary issue is added and
        // echoed back in the answer.
        val answer = json("POST", "${board.path}/orphanRow/cells/$open?fields=issues(id)", body = """{"issues":[{"id":"$issue"}]}""")
        assertEquals(listOf(issue), answer["issues"].map { it["id"].asText() })

        // Each case must answer exactly 400, and the failure message names the method and path.
        fun refused(method: String, path: String, body: String? = null) = assertEquals(400, call(method, path, "alice", body).status, "$method $path")
        // An unparsable filter is refused both on the board and on the backlog tree.
        refused("GET", "${board.path}?fields=orphanRow(cells(issues(id)))&issuesQuery=Nonsense:%20x")
        refused("POST", "/api/agiles/${board.id}/backlogIssueTree?query=Bogus:%20x&fields=issue(id)", "[]")
        // Draft paths take only new content: a body that names an existing issue id is refused,
        // for a cell draft and for a draft swimlane alike.
        refused("POST", "${board.path}/orphanRow/cells/$open/draftIssue", """{"id":"$issue","summary":"Not a draft"}""")
        refused("POST", "${board.path}/draftSwimlane", """{"id":"$issue","summary":"Not a draft"}""")
        // A board edit that sends swimlanes with only a collapsed flag is refused.
        refused("POST", board.path, """{"swimlanes":[{"collapsed":true}]}""")
        val priority = json("GET", "/api/agiles/${board.id}?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Priority" }["id"].asText()
        json("POST", "/api/agiles/${board.id}", body = """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"$priority"}}}""")
        // Rows made from Priority values follow from the settings, so deleting one is refused.
        refused("DELETE", "${board.path}/swimlanes/${board.read("swimlanes(id)")["swimlanes"][0]["id"].asText()}")
    }

    @Test
    fun `the backlog is the tree of the board's unresolved issues that are not on it`() {
        // No cards, so the backlog holds the board's unresolved DEMO issues that are on no sprint.
        val board = SprintBoard("Backlog board", listOf())
        val waiting = newIssue("Waiting in the backlog")
        // The body is the list of nodes to leave out, empty here. The answer is the top-level
        // issues, each with its children.
        fun backlog() = json("POST", "/api/agiles/${board.id}/backlogIssueTree?fields=issue(id,idReadable),children(issue(idReadable))", body = "[]")
        val tree = backlog().associateBy { it["issue"]["idReadable"].asText() }
        // DEMO-3 is listed as the only child of DEMO-2.
        assertEquals(listOf("DEMO-3"), tree.getValue("DEMO-2")["children"].map { it["issue"]["idReadable"].asText() })
        assertFalse("DEMO-4" in tree.keys) // resolved
        assertTrue(waiting in backlog().map { it["issue"]["id"].asText() })
        // Once the issue is in a sprint of the board, it leaves the backlog, whose default query
        // excludes issues that are on the board.
        addIssue(board.id, board.sprint, waiting)
        assertFalse(waiting in backlog().map { it["issue"]["id"].asText() })
    }

    @Test
    fun `the issue lookup answers each issue's sprints on the board`() {
        val board = SprintBoard("Lookup board", listOf("Open"))
        val outside = newIssue("Not on the board")
        // Each request item names an issue, and the answer gives that issue's sprints on this
        // board, with an empty list for an issue in none.
        val answer = json("POST", "/api/agiles/${board.id}/issuesGetter?fields=issue(id),sprints(id),isSwimlane", body =
                """[{"issue":{"id":"${board.issues[0]}"}},{"issue":{"id":"$outside"}}]""")
        assertEquals(mapOf(board.issues[0] to listOf(board.sprint), outside to listOf()),
                answer.associate { it["issue"]["id"].asText() to it["sprints"].map { s -> s["id"].asText() } })
        // The issue's own sprints path agrees with the board's lookup.
        assertTrue(board.sprint in json("GET", "/api/issues/${board.issues[0]}/sprints?fields=id").map { it["id"].asText() })
        assertFalse(board.sprint in json("GET", "/api/issues/$outside/sprints?fields=id").map { it["id"].asText() })
    }
}
