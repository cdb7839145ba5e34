/*
 * Tests sprints through /api/agiles/{id}/sprints: creating, editing, archiving and deleting them,
 * adding and removing their issues, and keeping them in sync with a field. The companion's helpers
 * build on the board, json and projectId helpers imported from BoardsTest, and they work with
 * entity ids rather than readable ones. Several checks follow waitForJobs or a polling loop,
 * because some changes land in background jobs. alice is the default login, root changes
 * sync-field settings, and carol is a reader whose changes are refused.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.BoardsTest.Companion.board
import jetbrains.youtrack.agile.BoardsTest.Companion.issueId
import jetbrains.youtrack.agile.BoardsTest.Companion.json
import jetbrains.youtrack.agile.BoardsTest.Companion.names
import jetbrains.youtrack.agile.BoardsTest.Companion.projectId
import jetbrains.youtrack.agile.BoardsTest.Companion.waitForJobs
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sprints and their issues over /api/agiles/{id}/sprints (issue 13). */
class SprintsTest {
    /**
     * Public helpers in the companion, callable without an instance, like the BoardsTest ones
     * imported above.
     */
    companion object {
        /** A new DEMO issue in [state]; its entity id. */
        fun newIssue(summary: String, state: String = "Open", login: String = "alice", estimation: Int? = null): String =
                json("POST", "/api/issues?fields=id", login, """{"project":{"id":"${projectId("DEMO")}"},"summary":"$summary",
                    "customFields":[{"name":"State","value":{"name":"$state"}}${estimation?.let { """,{"name":"Estimation","value":$it}""" } ?: ""}]}""")["id"].asText()

        /**
         * The first sprint the board lists.
         */
        fun firstSprint(board: String, login: String = "alice") = json("GET", "/api/agiles/$board?fields=sprints(id)", login)["sprints"][0]["id"].asText()

        /**
         * Returns a list, so tests can check the order the server gives.
         */
        fun sprintIssues(board: String, sprint: String, login: String = "alice") =
                json("GET", "/api/agiles/$board/sprints/$sprint?fields=issues(id)", login)["issues"].map { it["id"].asText() }

        /**
         * Adds the issue by entity id, as the given login.
         */
        fun addIssue(board: String, sprint: String, issue: String, login: String = "alice") =
                json("POST", "/api/agiles/$board/sprints/$sprint/issues", login, """{"id":"$issue"}""")
    }

    @Test
    fun `a new sprint takes the unresolved issues of the previous one in their order`() {
        val board = board("Previous sprint board")
        val first = firstSprint(board)
        // The open issues are added in reverse order, then the fixed one, so the carried order can
        // be checked against open.reversed().
        val open = (1..3).map { newIssue("Carried $it") }
        val fixed = newIssue("Done", "Fixed")
        (open.reversed() + fixed).forEach { addIssue(board, first, it) }

        // previousSprint asks the new sprint to take over the unresolved issues of the first.
        val next = json("POST", "/api/agiles/$board/sprints?fields=id,name,goal,start,finish", body =
                """{"name":"Next","goal":"Ship","start":1796860800000,"finish":1798070399999,"previousSprint":{"id":"$first"}}""")
        assertEquals("Ship", next["goal"].asText())
        assertEquals(1798070399999, next["finish"].asLong())
        // The carried issues are checked only after the board's jobs are waited for.
        waitForJobs(board)
        // The three open issues arrive in the order they were added.
        assertEquals(open.reversed(), sprintIssues(board, next["id"].asText()))
        // They leave the first sprint, and only the resolved one stays.
        assertEquals(listOf(fixed), sprintIssues(board, first))
    }

    @Test
    fun `a sprint is edited, made default, archived and deleted, and keeps its issues' links right`() {
        val board = board("Edited sprint board")
        val first = firstSprint(board)
        val second = json("POST", "/api/agiles/$board/sprints?fields=id", body = """{"name":"Second"}""")["id"].asText()
        val edited = json("POST", "/api/agiles/$board/sprints/$second?fields=name,goal,start,isDefault", body =
                """{"name":"Renamed","goal":"Goal","start":1796860800000,"finish":4102444800000,"isDefault":true}""")
        // asText gives the start back as the text of its number.
        assertEquals(listOf("Renamed", "Goal", "1796860800000", "true"), listOf("name", "goal", "start", "isDefault").map { edited[it].asText() })
        json("POST", "/api/agiles/$board/sprints/$first", body = """{"isDefault":false}""") // another sprint's flag: the default stays
        val settings = json("GET", "/api/agiles/$board?fields=currentSprint(id),sprintsSettings(defaultSprint(id))")
        // Both the default and the current sprint are now the second one.
        assertEquals(second, settings["sprintsSettings"]["defaultSprint"]["id"].asText())
        assertEquals(second, settings["currentSprint"]["id"].asText())

        // new issues of the board's projects go to its default sprint
        val reported = newIssue("Reported into the default sprint")
        // The issue lands only in the default sprint.
        assertEquals(listOf(reported), sprintIssues(board, second))

        // Archiving echoes the flag.
        assertTrue(json("POST", "/api/agiles/$board/sprints/$first?fields=archived", body = """{"archived":true}""")["archived"].asBoolean())
        json("DELETE", "/api/agiles/$board/sprints/$second")
        // Only the archived first sprint is left.
        assertEquals(listOf(first), json("GET", "/api/agiles/$board?fields=sprints(id)")["sprints"].map { it["id"].asText() })
        val elsewhere = board("Second look board")
        // A new board's first sprint does not hold the issue.
        assertFalse(reported in sprintIssues(elsewhere, firstSprint(elsewhere)))
    }

    @Test
    fun `a sprint is deleted only by those who may update its board, and a new one answers without its previous sprint`() {
        val board = board("Sprint access board")
        val first = firstSprint(board)
        // The id of the group named Readers, found by name.
        val readers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Readers" }["id"].asText()
        // Making the board visible to Readers lets carol see it, though, as the 403 shows, not
        // delete its sprints.
        json("POST", "/api/agiles/$board", body = """{"visibleFor":{"id":"$readers"}}""")
        assertEquals(403, call("DELETE", "/api/agiles/$board/sprints/$first", "carol").status)
        // The sprint survives the refused delete.
        assertEquals(first, firstSprint(board))

        // the previous sprint is only a request's
        val next = json("POST", "/api/agiles/$board/sprints?fields=id,previousSprint(id)", body = """{"name":"Sprint 4","previousSprint":{"id":"$first"}}""")
        // The response shows previousSprint as null.
        assertTrue(next["previousSprint"].isNull, next.toString())
    }

    @Test
    fun `issues are added to and removed from a sprint, or refused with the plug-in's message`() {
        val board = board("Issue moves board")
        val sprint = firstSprint(board)
        val issue = newIssue("Moved around")
        addIssue(board, sprint, issue)
        assertEquals(listOf(issue), sprintIssues(board, sprint))
        json("DELETE", "/api/agiles/$board/sprints/$sprint/issues/$issue")
        assertEquals(emptyList<String>(), sprintIssues(board, sprint))

        // SIDE-1 belongs to a project outside the board: a 400 with the message below.
        val side = call("POST", "/api/agiles/$board/sprints/$sprint/issues", "alice", """{"id":"${issueId("SIDE-1")}"}""")
        assertEquals(400, side.status)
        assertTrue(side.body.contains("The project of the issue does not match this board"), side.body)

        val readers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Readers" }["id"].asText()
        json("POST", "/api/agiles/$board", body = """{"visibleFor":{"id":"$readers"}}""")
        val reader = call("POST", "/api/agiles/$board/sprints/$sprint/issues", "carol", """{"id":"$issue"}""")
        assertEquals(403, reader.status)
        // The message is compared with Localization's text, not with a fixed string.
        assertTrue(reader.body.contains(Localization.noPermissionToUpdateSprint()), reader.body)
    }

    @Test
    fun `an issue added to a board without sprints is made to match its query, and a swimlane brings its subtasks`() {
        val board = board("Query board")
        // Query mode without sprints, with Priority: Minor as the board query.
        json("POST", "/api/agiles/$board", body = """{"sprintsSettings":{"isExplicit":false,"disableSprints":true,"explicitQuery":"Priority: Minor"}}""")
        waitForJobs(board)
        val issue = newIssue("Made minor")
        // firstSprint still gives an id to add to while sprints are disabled, and adding makes the
        // issue match the query.
        addIssue(board, firstSprint(board), issue)
        assertTrue(names(json("GET", "/api/issues?fields=id&query=Priority:%20Minor"), "id").contains(issue))

        val lanes = board("Subtasks board")
        val type = json("GET", "/api/agiles/$lanes?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Type" }["id"].asText()
        // The swimlanes are issues whose Type is Feature.
        json("POST", "/api/agiles/$lanes", body = """{"swimlaneSettings":{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":true,"field":{"id":"$type"},"values":[{"name":"Feature"}]}}""")
        val sprint = firstSprint(lanes)
        // With withIssues=true, adding DEMO-2 also brings DEMO-3.
        json("POST", "/api/agiles/$lanes/sprints/$sprint/issues?withIssues=true", body = """{"id":"${issueId("DEMO-2")}"}""")
        // Compared as sets because the order is not checked.
        assertEquals(setOf(issueId("DEMO-2"), issueId("DEMO-3")), sprintIssues(lanes, sprint).toSet())
    }

    @Test
    fun `on a board synchronised with a field, sprints and the field's values follow each other`() {
        val board = board("Field sprints board", login = "root")
        val type = json("GET", "/api/agiles/$board?fields=availableColumnFields(id,name)", "root")["availableColumnFields"].first { it["name"].asText() == "Type" }["id"].asText()
        // Sprints now follow the values of Type.
        json("POST", "/api/agiles/$board", "root", """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"$type"}}}""")
        waitForJobs(board, "root")
        // Braces and spaces are percent-encoded; the raw response lets an unknown value's 400 be
        // checked.
        fun typed(value: String) = call("GET", "/api/issues?fields=id&query=Type:%20%7B${value.replace(" ", "%20")}%7D", "root")

        // The board id in the name keeps the value unique.
        val sprint = json("POST", "/api/agiles/$board/sprints?fields=id", "root", """{"name":"Epic $board"}""")["id"].asText()
        val issue = newIssue("Epic work")
        addIssue(board, sprint, issue, "root")
        // Adding the issue to the sprint gives it the Type named after that sprint.
        assertEquals(listOf(issue), BoardsTest.mapper.readTree(typed("Epic $board").body).map { it["id"].asText() })

        // Renaming the sprint renames the value: the old name is a 400, and the new one finds the
        // issue.
        json("POST", "/api/agiles/$board/sprints/$sprint", "root", """{"name":"Story $board"}""")
        assertEquals(400, typed("Epic $board").status)
        assertTrue(typed("Story $board").body.contains(issue))
        json("DELETE", "/api/agiles/$board/sprints/$sprint", "root")
        // the value goes in a background job
        assertTrue((1..50).any { typed("Story $board").status == 400 || run { Thread.sleep(100); false } })
    }

    @Test
    fun `switching sprint modes waits for a chosen field, and back to explicit sprints each sprint keeps its issues`() {
        val board = board("Mode switch board", login = "root")
        // Without a sync field no job starts, and the board reports the missing field.
        val unchosen = json("POST", "/api/agiles/$board?fields=status(hasJobs,errors)", "root", """{"sprintsSettings":{"isExplicit":false}}""")["status"]
        assertFalse(unchosen["hasJobs"].asBoolean(), unchosen.toString())
        assertEquals(listOf("Sprint field is not selected"), unchosen["errors"].map { it.asText() })

        val type = json("GET", "/api/agiles/$board?fields=availableColumnFields(id,name)", "root")["availableColumnFields"].first { it["name"].asText() == "Type" }["id"].asText()
        json("POST", "/api/agiles/$board", "root", """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"$type"}}}""")
        // Maps each sprint name to the set of its issues' entity ids.
        fun held() = json("GET", "/api/agiles/$board?fields=sprints(name,issues(id))", "root")["sprints"].associate { it["name"].asText() to names(it["issues"], "id").toSet() }
        (1..50).firstOrNull { waitForJobs(board, "root"); held()["Bug"]?.isNotEmpty() == true || run { Thread.sleep(100); false } }
        val synced = held()
        // Issues go to the sprint named after their Type.
        assertTrue(issueId("DEMO-1") in synced.getValue("Bug") && issueId("DEMO-2") in synced.getValue("Feature"), synced.toString())
        json("POST", "/api/agiles/$board", "root", """{"sprintsSettings":{"isExplicit":true}}""")
        waitForJobs(board, "root")
        // Switching back keeps each sprint's issues unchanged.
        assertEquals(synced, held())
    }
}
