/*
 * Tests that drive the tracker's REST API as several users and check that agile boards keep up
 * with changes made elsewhere. The changes covered are new, moved and cloned issues, custom-field
 * values renamed, archived or deleted, fields replaced, and projects, users and groups renamed,
 * banned, deleted or merged. Small helpers build the requests: admin for /api/admin as root, board
 * and issue for creation, synced for boards whose sprints follow a field, and sprints and
 * swimlanes for reading state back. Each test makes its own boards under distinct names, and most
 * undo the value or project changes that later tests would notice.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.BoardsTest.Companion.json
import jetbrains.youtrack.agile.BoardsTest.Companion.names
import jetbrains.youtrack.agile.BoardsTest.Companion.projectId
import jetbrains.youtrack.agile.BoardsTest.Companion.waitForJobs
import jetbrains.youtrack.agile.SprintsTest.Companion.addIssue
import jetbrains.youtrack.agile.SprintsTest.Companion.firstSprint
import jetbrains.youtrack.agile.SprintsTest.Companion.sprintIssues
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Boards kept consistent when issues, fields, projects and users change elsewhere in the tracker (issue 17); on projects LIS and REN. */
class ListenersTest {
    /**
     * Every admin call runs as root. The body stays null for the GET and DELETE calls, which carry
     * no payload.
     */
    private fun admin(method: String, path: String, body: String? = null) = json(method, "/api/admin/$path", "root", body)

    /**
     * Creates a board from the scrum template, owned by the given login, and returns its id. Each
     * project short name is turned into an id through projectId. Because projects is a vararg
     * after the defaulted login, a caller must pass the login positionally before naming projects,
     * as in board("Moved into", "root", "REN").
     */
    private fun board(name: String, login: String = "root", vararg projects: String = arrayOf("LIS")) = json("POST", "/api/agiles?template=scrum&fields=id", login,
            """{"name":"$name","projects":[${projects.joinToString { """{"id":"${projectId(it)}"}""" }}]}""")["id"].asText()

    /**
     * Creates an issue as alice. fields is raw JSON for the customFields array, and the default
     * puts the issue in the Open state.
     */
    private fun issue(summary: String, project: String = "LIS", fields: String = """{"name":"State","value":{"name":"Open"}}""") =
            json("POST", "/api/issues?fields=id", "alice", """{"project":{"id":"${projectId(project)}"},"summary":"$summary","customFields":[$fields]}""")["id"].asText()

    /**
     * Spaces are escaped for the path, so "Fix versions" is requested as fields/Fix%20versions.
     */
    private fun fieldId(name: String) = admin("GET", "fields/${name.replace(" ", "%20")}")["id"].asText()

    /**
     * Creates the board and then switches it from explicit sprints to sprints taken from the
     * values of the named field. The board id is returned through also, after the board has
     * settled.
     */
    private fun synced(name: String, field: String, vararg projects: String = arrayOf("LIS")) = board(name, "root", *projects).also {
        json("POST", "/api/agiles/$it", "root", """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"${fieldId(field)}"}}}""")
        settle(it) { sprints -> sprints["First Sprint"] == true } // the migration's last step archives the explicit sprint
    }

    /** Waits for the board's jobs (it has none between two of them, nor before the first starts): until its sprints are [done] and stay the same. */
    private fun settle(board: String, done: (Map<String, Boolean>) -> Boolean = { true }) {
        // Holds the sprints read in the previous round. For up to 50 rounds, each round waits for
        // jobs, sleeps 200 ms and reads the sprints again. The loop stops at the first round where
        // done holds and the map equals the previous one, so it needs at least two rounds. If that
        // never happens, the function returns after all rounds without failing, and the caller's
        // assertions decide.
        var last: Map<String, Boolean>? = null
        (1..50).firstOrNull { _ -> waitForJobs(board, "root"); Thread.sleep(200); sprints(board).let { now -> (done(now) && now == last).also { last = now } } }
    }

    /**
     * Maps each sprint name to its archived flag. If two sprints share a name, associate keeps the
     * last one.
     */
    private fun sprints(board: String) = json("GET", "/api/agiles/$board?fields=sprints(name,archived)", "root")["sprints"].associate { it["name"].asText() to it["archived"].asBoolean() }

    /**
     * Turns on attribute-based swimlanes for the given field id and returns the value names from
     * the answer. A test also passes "project" in place of a field id. The `${'$'}type` template
     * produces a literal $type key inside the raw string.
     */
    private fun swimlanes(board: String, field: String, login: String = "root") = names(json("POST", "/api/agiles/$board?fields=swimlaneSettings(values(name))", login,
            """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"$field"}}}""")["swimlaneSettings"]["values"])

    /**
     * Reads the current swimlane values without changing the settings.
     */
    private fun swimlanes(board: String) = names(json("GET", "/api/agiles/$board?fields=swimlaneSettings(values(name))", "root")["swimlaneSettings"]["values"])

    @Test
    fun `a new issue joins the default sprint when its state has a column, and a moved issue leaves the boards of its old project`() {
        val board = board("Default sprint listened")
        val sprint = firstSprint(board, "root")
        // Collects every column except the Fixed one.
        val columns = json("GET", "/api/agiles/$board/columnSettings?fields=columns(id,presentation)", "root")["columns"].filter { it["presentation"].asText() != "Fixed" }
        // Posting only the kept column ids removes the Fixed column. An issue in state Fixed then
        // has no column on this board.
        json("POST", "/api/agiles/$board/columnSettings", "root", """{"columns":[${columns.joinToString { """{"id":"${it["id"].asText()}"}""" }}]}""")
        // New issues can only be added to the board through a default sprint, so one is set here.
        json("POST", "/api/agiles/$board/sprints/$sprint", "root", """{"isDefault":true}""")
        val open = issue("Open default")
        issue("Fixed default", fields = """{"name":"State","value":{"name":"Fixed"}}""")
        // Only the Open issue joins, because Fixed no longer has a column.
        assertEquals(listOf(open), sprintIssues(board, sprint, "root"))

        // A second board on REN alone, with its own default sprint, is where the moved issue
        // should land.
        val other = board("Moved into", "root", "REN")
        val otherSprint = firstSprint(other, "root")
        json("POST", "/api/agiles/$other/sprints/$otherSprint", "root", """{"isDefault":true}""")
        // Moving the issue out of LIS must take it off the first board's sprint and put it into
        // REN's default sprint.
        admin("POST", "issues/$open/move", """{"project":"REN"}""")
        assertEquals(listOf<String>(), sprintIssues(board, sprint, "root"))
        assertTrue(open in sprintIssues(other, otherSprint, "root"))
    }

    @Test
    fun `a cloned issue keeps its sprints`() {
        // The board belongs to alice, so the sprint helpers run with their own default login here.
        val board = board("Clone board", "alice")
        val sprint = firstSprint(board)
        val issue = issue("Cloned")
        addIssue(board, sprint, issue)
        // The clone is made by root through the admin API.
        val clone = admin("POST", "issues/$issue/clone")["id"].asText()
        // Expects the original first and the clone after it, both in the same sprint.
        assertEquals(listOf(issue, clone), sprintIssues(board, sprint))
    }

    @Test
    fun `a value an issue brings to a synchronised board gets its sprint`() {
        // Spike exists in REN only, so a board synced on Type over LIS alone has no sprint for it.
        admin("POST", "fields/Type/REN/values", """{"name":"Spike"}""")
        val board = synced("Issue sync board", "Type")
        // Adding REN to the board does not create the Spike sprint on its own, as the check two
        // lines below confirms.
        json("POST", "/api/agiles/$board", "root", """{"projects":[{"id":"${projectId("LIS")}"},{"id":"${projectId("REN")}"}]}""")
        settle(board)
        assertFalse("Spike" in sprints(board))
        // The sprint appears only once an issue carrying the value reaches the board, and it is
        // not archived.
        issue("Spiky", "REN", """{"name":"Type","value":{"name":"Spike"}}""")
        assertEquals(false, sprints(board)["Spike"])
    }

    @Test
    fun `a sync-field value added, renamed, archived or deleted adds, renames, archives or deletes its sprint`() {
        val board = synced("Value sync board", "Type")
        // Adding a value to the sync field creates an unarchived sprint of that name.
        admin("POST", "fields/Type/LIS/values", """{"name":"Epic"}""")
        assertEquals(false, sprints(board)["Epic"])
        // Renames Epic to Saga.
        admin("POST", "fields/Type/LIS/values/Epic", """{"name":"Saga"}""")
        // mapNotNull keeps only the names that are sprints, so listOf(false) means exactly one of
        // Epic and Saga exists and it is unarchived.
        assertEquals(listOf(false), listOf("Epic", "Saga").mapNotNull { sprints(board)[it] })
        admin("DELETE", "fields/Type/LIS/values/Saga")
        assertFalse("Saga" in sprints(board))
        admin("POST", "fields/Type/LIS/values", """{"name":"Current Sprint"}""") // the listener skips its sprint, the value is kept
        assertFalse("Current Sprint" in sprints(board))
        val current = issue("Current", fields = """{"name":"Type","value":{"name":"Current Sprint"}}""") // nor is it in the empty value's sprint
        // Lists the boards of every sprint the issue is in and checks that this board is not among
        // them.
        assertFalse(board in json("GET", "/api/issues/$current/sprints?fields=agile(id)", "root").map { it["agile"]["id"].asText() })
        // Removes the value so later tests do not see it on Type.
        admin("DELETE", "fields/Type/LIS/values/Current%20Sprint")

        // A second synced board, this time on a version field, checks archiving.
        val versions = synced("Version sync board", "Fix versions")
        admin("POST", "fields/Fix%20versions/LIS/values", """{"name":"3.0"}""")
        assertEquals(false, sprints(versions)["3.0"])
        // Archiving the version archives its sprint rather than deleting it.
        admin("POST", "fields/Fix%20versions/LIS/values/3.0", """{"archived":true}""")
        assertEquals(true, sprints(versions)["3.0"])
    }

    @Test
    fun `a column value renamed or deleted is followed by the columns`() {
        val board = board("Column value board")
        admin("POST", "fields/State/LIS/values", """{"name":"Review"}""")
        // All current column ids have to be resent, because columns left out of a columnSettings
        // post are dropped, as the first test shows.
        val ids = json("GET", "/api/agiles/$board/columnSettings?fields=columns(id)", "root")["columns"].joinToString { """{"id":"${it["id"].asText()}"}""" }
        // Appends a column for the new Review value.
        json("POST", "/api/agiles/$board/columnSettings", "root", """{"columns":[$ids,{"fieldValues":[{"name":"Review"}]}]}""")
        fun columns() = names(json("GET", "/api/agiles/$board/columnSettings?fields=columns(presentation)", "root")["columns"], "presentation")
        // After a rename the column's presentation follows the new value name, and the earlier
        // columns keep their order.
        admin("POST", "fields/State/LIS/values/Review", """{"name":"Verify"}""")
        assertEquals(listOf("Open", "In Progress", "Fixed", "Verify"), columns())
        // Deleting the value removes its column and leaves the other three.
        admin("DELETE", "fields/State/LIS/values/Verify")
        assertEquals(listOf("Open", "In Progress", "Fixed"), columns())
    }

    @Test
    fun `a field named sprints is refused and column and swimlane fields stay single-value`() {
        // Asserts a 400 answer whose body contains the message. The body is shown if either check
        // fails.
        fun refused(path: String, message: String, body: String? = null) = call("POST", "/api/admin/$path", "root", body).let {
            assertEquals(400, it.status, it.body)
            assertTrue(it.body.contains(message), it.body)
        }
        refused("fields", "You cannot use the name sprints as a custom field name", """{"name":"sprints","type":"enum[1]"}""")
        // State already backs the columns of existing boards, so it cannot become multi-value.
        refused("fields/State/multiValue", "Cannot change the type of this field as it is used for columns in agile board")
        val board = board("Team swimlanes board")
        val team = fieldId("Team")
        assertEquals(listOf("Red", "Blue"), swimlanes(board, team))
        // The refusal names the board whose swimlanes use Team.
        refused("fields/Team/multiValue", "Cannot change the type of this field as it is used for swimlanes in agile board Team swimlanes board")

        // Moving the swimlanes to Priority frees Team, so the multiValue change that follows
        // succeeds.
        swimlanes(board, fieldId("Priority"))
        admin("POST", "fields/Team/multiValue")
        val issue = issue("Two teams", fields = """{"name":"Team","value":{"name":"Red"}}""")
        // Finds the new issue among LIS issues and reads Team as an array, expecting the single
        // value Red now that the field is multi-value.
        assertEquals(listOf("Red"), json("GET", "/api/issues?fields=id,customFields&query=project:%20LIS", "root").first { it["id"].asText() == issue }["customFields"]["Team"].map { it.asText() })
    }

    @Test
    fun `a board's project list change regenerates its backlog query, swimlanes and explicit issues, and project and user renames and bans follow in swimlanes`() {
        val board = board("Two projects board", "alice", "LIS", "REN")
        val sprint = firstSprint(board)
        val kept = issue("Kept on board")
        val dropped = issue("Dropped from board", "REN")
        listOf(kept, dropped).forEach { addIssue(board, sprint, it) }
        // "project" stands in place of a field id here, giving one swimlane per project, set as
        // the board's owner alice.
        assertEquals(listOf("LIS", "REN"), swimlanes(board, "project", "alice"))
        // Renaming REN to RNX renames its swimlane.
        admin("POST", "projects/REN", """{"shortName":"RNX"}""")
        assertEquals(listOf("LIS", "RNX"), swimlanes(board))
        // Renames the project back, so later steps and tests can keep using REN.
        admin("POST", "projects/RNX", """{"shortName":"REN"}""")

        // Posting only LIS removes REN from the board, and the answer already carries the
        // regenerated backlog query.
        val edited = json("POST", "/api/agiles/$board?fields=backlog(query)", "alice", """{"projects":[{"id":"${projectId("LIS")}"}]}""")
        assertEquals("project: LIS #Unresolved has: -{Board Two projects board}", edited["backlog"]["query"].asText())
        assertEquals(listOf("LIS"), swimlanes(board))
        // The issue from REN is dropped from the sprint, and the LIS issue stays.
        assertEquals(listOf(kept), sprintIssues(board, sprint))

        val reviewers = board("Reviewer swimlanes board")
        assertTrue("dave" in swimlanes(reviewers, fieldId("Reviewer")))
        // Renaming a user renames the swimlane, so only the new login is listed.
        admin("POST", "users/dave", """{"login":"david"}""")
        assertEquals(listOf(true, false), listOf("david", "dave").map { it in swimlanes(reviewers) })
        assertTrue("gina" in swimlanes(reviewers))
        // A banned user's swimlane disappears.
        admin("POST", "users/gina", """{"banned":true}""")
        assertFalse("gina" in swimlanes(reviewers))
    }

    @Test
    fun `boards of a deleted or merged user and of a merged group go to the successor, and a new user gets an agile profile`() {
        val testers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Testers" }["id"].asText()
        // Frank's own board has no visibleFor group, unlike the shared board that follows.
        val private = board("Frank's own", "frank")
        val shared = json("POST", "/api/agiles?template=scrum&fields=id", "frank",
                """{"name":"Frank's shared","projects":[{"id":"${projectId("LIS")}"}],"visibleFor":{"id":"$testers"}}""")["id"].asText()
        val reviewers = board("Frank's swimlanes board")
        assertTrue("frank" in swimlanes(reviewers, fieldId("Reviewer")))
        // Frank is deleted with erin as the successor.
        admin("DELETE", "users/frank?successor=erin")
        // His swimlane value disappears.
        assertFalse("frank" in swimlanes(reviewers))
        // His own board is gone, while the shared one passes to erin.
        assertEquals(404, call("GET", "/api/agiles/$private?fields=name", "root").status)
        fun owner(board: String) = json("GET", "/api/agiles/$board?fields=owner(login)", "root")["owner"]["login"].asText()
        assertEquals("erin", owner(shared))
        // A merge into bob hands erin's boards on.
        admin("POST", "users/erin/merge", """{"into":"bob"}""")
        assertEquals("bob", owner(shared))

        val temps = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Temps" }["id"].asText()
        val board = json("POST", "/api/agiles?template=scrum&fields=id", "root",
                """{"name":"Temps' board","projects":[{"id":"${projectId("LIS")}"}],"visibleFor":{"id":"$temps"},"updateableBy":{"id":"$temps"}}""")["id"].asText()
        // Merging Temps into Reviewers must replace the group in both the visibleFor and
        // updateableBy settings.
        admin("POST", "groups/Temps/merge", """{"into":"Reviewers"}""")
        val groups = json("GET", "/api/agiles/$board?fields=visibleFor(name),updateableBy(name)", "root")
        assertEquals(listOf("Reviewers", "Reviewers"), listOf(groups["visibleFor"]["name"].asText(), groups["updateableBy"]["name"].asText()))

        // A user created through the admin API can store agile profile settings at once, and reads
        // back the stored level.
        admin("POST", "users", """{"login":"newbie"}""")
        json("POST", "/api/agileUserProfile", "newbie", """{"cardDetailLevel":2}""")
        assertEquals(2, json("GET", "/api/agileUserProfile?fields=cardDetailLevel", "newbie")["cardDetailLevel"].asInt())
    }

    @Test
    fun `a field replaced everywhere or in some projects is replaced on the boards and burndown reports using it`() {
        // Creates two period fields so one can replace the other.
        listOf("Effort", "Points").forEach { admin("POST", "fields", """{"name":"$it","type":"period"}""") }
        val board = board("Effort board", "root", "DEMO")
        json("POST", "/api/agiles/$board", "root", """{"estimationField":{"id":"${fieldId("Effort")}"}}""")
        // A burndown report over the same field, so both a board and a report depend on Effort.
        val report = json("POST", "/api/reports?fields=id", "root", """{"${'$'}type":"IndependentBurndownReport","name":"Effort burndown","query":"project: DEMO",
            "customField":{"id":"${fieldId("Effort")}"},"range":{"${'$'}type":"FixedTimeRange","from":0,"to":1}}""")["id"].asText()
        // A replacement with no project list applies everywhere, so the board and the report both
        // switch to Points.
        admin("POST", "fields/Effort/replace", """{"with":"Points"}""")
        assertEquals("Points", json("GET", "/api/agiles/$board?fields=estimationField(name)", "root")["estimationField"]["name"].asText())
        assertEquals("Points", json("GET", "/api/reports/$report?fields=customField(name)", "root")["customField"]["name"].asText())

        admin("POST", "fields", """{"name":"Mood","type":"enum[1]"}""")
        // One board on LIS alone and one on LIS and REN, both colour-coded by Mood.
        val boards = listOf(board("Mood board"), board("Mood boards", "root", "LIS", "REN")).onEach {
            json("POST", "/api/agiles/$it", "root", """{"colorCoding":{"${'$'}type":"FieldBasedColorCoding","prototype":{"id":"${fieldId("Mood")}"}}}""")
        }
        // Replacing Mood in LIS only switches the LIS-only board. The board that also covers REN
        // keeps Mood.
        admin("POST", "fields/Mood/replace", """{"with":"Priority","projects":["LIS"]}""")
        assertEquals(listOf("Priority", "Mood"), boards.map { json("GET", "/api/agiles/$it?fields=colorCoding(prototype(name))", "root")["colorCoding"]["prototype"]["name"].asText() })
    }

    @Test
    fun `the usages of a field or a project name the boards using them`() {
        val board = board("Used board", "root", "LIS", "REN")
        swimlanes(board, fieldId("Priority"))
        // Lists the usage types of the given field or project, keeping only boards whose name
        // starts with "Used board", which also matches "Used board alone".
        fun usages(of: String) = admin("GET", "$of/usages?fields=agile(name)").filter { it["agile"]["name"].asText().startsWith("Used board") }.map { it["${'$'}type"].asText() }
        // A scrum board uses State for its columns, which shows up as a state usage.
        assertEquals(listOf("StateAgileUsage"), usages("fields/State"))
        assertEquals(listOf("SwimlaneSettingsAgileUsage"), usages("fields/Priority"))
        assertEquals(listOf("ProjectAgileUsage"), usages("projects/REN"))
        board("Used board alone", "root", "REN")
        // After the second board is made, still only one ProjectAgileUsage is listed, the one from
        // the two-project board.
        assertEquals(listOf("ProjectAgileUsage"), usages("projects/REN")) // a board of the project alone is not a usage
    }

    @Test
    fun `a deleted value leaves the cumulative flow reports showing it`() {
        // Creates two State values in LIS and keeps their ids for the report.
        val values = listOf("Parked", "Shelved").map { admin("POST", "fields/State/LIS/values", """{"name":"$it"}""")["id"].asText() }
        val report = json("POST", "/api/reports?fields=id", "root", """{"${'$'}type":"IndependentCumulativeFlowReport","name":"Parked flow","query":"project: LIS",
            "range":{"${'$'}type":"FixedTimeRange","from":0,"to":1},"customField":{"id":"${fieldId("State")}"},
            "values":[${values.joinToString { """{"element":{"id":"$it"},"color":{"id":"1"}}""" }}]}""")["id"].asText()
        // Deleting one value removes it from the report's values, and the other stays.
        admin("DELETE", "fields/State/LIS/values/Parked")
        assertEquals(listOf("Shelved"), json("GET", "/api/reports/$report?fields=values(element(name))", "root")["values"].map { it["element"]["name"].asText() })
        // Removes the second value too, so State in LIS is left as it was.
        admin("DELETE", "fields/State/LIS/values/Shelved")
    }

    @Test
    fun `boards of a deleted group go to its successor`() {
        // A fresh group that is both the viewer and the updater of a board.
        val group = admin("POST", "groups", """{"name":"Contractors"}""")["id"].asText()
        val board = json("POST", "/api/agiles?template=scrum&fields=id", "root",
                """{"name":"Contractors' board","projects":[{"id":"${projectId("LIS")}"}],"visibleFor":{"id":"$group"},"updateableBy":{"id":"$group"}}""")["id"].asText()
        // Deleting the group with Developers as successor must move both board settings to
        // Developers.
        admin("DELETE", "groups/Contractors?successor=Developers")
        val groups = json("GET", "/api/agiles/$board?fields=visibleFor(name),updateableBy(name)", "root")
        assertEquals(listOf("Developers", "Developers"), listOf(groups["visibleFor"]["name"].asText(), groups["updateableBy"]["name"].asText()))
    }
}
