/*
 * Tests that call the running host over HTTP through TestHost.call and also reach into its entity
 * store inside transientEntityStore transactions. They cover the agile user profile, the in-memory
 * profiles of the guest and root, the registered keyboard shortcuts, and sprint changes in issue
 * history, notifications and the old REST issue resources. They also cover the old REST board
 * resource, the 412 for a missing required field, the store migrations and workflow functions.
 * Answers go through read, which checks the status before parsing. Tests that change stored data
 * through the store either restore it or check that the change stays consistent when run again.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.security
import jetbrains.charisma.shortcuts.keyStrokes
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.util.UserOS
import jetbrains.youtrack.agile.TestHost.Answer
import jetbrains.youtrack.agile.TestHost.call
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.profile.AgileUserProfileServiceImpl
import jetbrains.youtrack.agile.refactoring.RefactoringRenameCurrentSprints
import jetbrains.youtrack.agile.refactorings.RefactoringCreateReportConfigs
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.api.workflow.Workflows
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.RefactoringRunner
import jetbrains.youtrack.start.PLUGIN_PACKAGE
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicLong

class ProfileHistoryTest {
    private val mapper = ObjectMapper()

    /**
     * Asserts the expected status, 200 unless given, with the body as the failure message. An
     * empty body is parsed as the JSON literal null, so an answer without content yields a null
     * node instead of a parse error.
     */
    private fun read(answer: Answer, status: Int = 200): JsonNode {
        assertEquals(status, answer.status, answer.body)
        return mapper.readTree(answer.body.ifEmpty { "null" })
    }

    /**
     * Finds the DEMO project id among alice's issues on first use. At least one DEMO issue must be
     * visible to alice, or first throws.
     */
    private val demo by lazy { read(call("GET", "/api/issues?fields=project(id,shortName)", "alice")).first { it["project"]["shortName"].asText() == "DEMO" }["project"]["id"].asText() }

    /** A scrum board of alice's on DEMO: its id and the id of its first sprint. */
    private fun board(name: String): Pair<String, String> =
        read(call("POST", "/api/agiles?template=scrum&fields=id,sprints(id)", "alice", """{"name":"$name","projects":[{"id":"$demo"}]}""")).let {
            // The scrum template answers with its sprints, and index 0 is the one the tests use.
            it["id"].asText() to it["sprints"][0]["id"].asText()
        }

    /** A new DEMO issue of alice's: its entity id and readable id. */
    private fun issue(summary: String): Pair<String, String> =
        read(call("POST", "/api/issues?fields=id,idReadable", "alice", """{"project":{"shortName":"DEMO"},"summary":"$summary"}""")).let {
            // The entity id is what the /api calls take, and the readable id is what the /rest
            // calls take.
            it["id"].asText() to it["idReadable"].asText()
        }

    /** The entity of [id] in the current transaction. */
    private fun entity(id: String) = DnqUtils.getCurrentTransientSession().let { it.getEntity(it.toEntityId(id)) }

    /**
     * Tries up to 50 times, 100 ms apart, then once more, returning the first non-null value.
     * After about five seconds without one it fails with an AssertionError.
     */
    private fun <T : Any> poll(get: () -> T?): T {
        repeat(50) { get()?.let { return it }; Thread.sleep(100) }
        return get() ?: throw AssertionError("not reached in time")
    }

    @Test
    fun `the profile keeps the card settings and the last visited sprint per board, and refuses a sprint the user may not read`() {
        // Tests that the posted card settings come back at once, while the visited sprint appears
        // later, along with the default board and the stored per-board sprint.
        val (board, sprint) = board("Profile board")
        val fields = "fields=cardDetailLevel,tvMode,extendedColorCoding,showTagsOnCards,showCommentCount,additionalFieldsToShow,lastVisitedAgile(id),defaultAgile(id)"
        val posted = read(call("POST", "/api/agileUserProfile?$fields", "alice", """{"cardDetailLevel":2,"tvMode":true,"extendedColorCoding":true,
            "showTagsOnCards":true,"showCommentCount":true,"additionalFieldsToShow":3,"visitedSprints":[{"id":"$sprint"}]}"""))
        // All six settings are joined into one string, so a single comparison covers them.
        assertEquals("2 true true true true 3", listOf("cardDetailLevel", "tvMode", "extendedColorCoding", "showTagsOnCards", "showCommentCount",
            "additionalFieldsToShow").joinToString(" ") { posted[it].asText() })
        // the visited sprint is stored by a job of its own
        val profile = poll { read(call("GET", "/api/agileUserProfile?$fields", "alice")).takeIf { it["lastVisitedAgile"]?.get("id")?.asText() == board } }
        // The board visited becomes the default board as well.
        assertEquals(board, profile["defaultAgile"]["id"].asText())
        assertEquals(2, profile["cardDetailLevel"].asInt())
        // The visited sprint is kept per board and read back by board id.
        assertEquals(sprint, read(call("GET", "/api/agileUserProfile/visitedSprints/$board?fields=id", "alice"))["id"].asText())

        // bob cannot read the board, so posting its sprint as visited is refused with 403.
        read(call("POST", "/api/agileUserProfile?fields=tvMode", "bob", """{"visitedSprints":[{"id":"$sprint"}]}"""), 403)
        // Reading bob's visited sprint for that board gives 404.
        read(call("GET", "/api/agileUserProfile/visitedSprints/$board?fields=id", "bob"), 404)
    }

    @Test
    fun `the guest's profile lives in memory, not in the store, and so does root's (left inaccessible), each in the caller's session`() {
        // A null login makes the call as the guest.
        val posted = read(call("POST", "/api/agileUserProfile?fields=cardDetailLevel,owner(login)", null, """{"cardDetailLevel":2}"""))
        assertEquals("guest", posted["owner"]["login"].asText())
        read(call("POST", "/api/agileUserProfile?fields=cardDetailLevel", "root", """{"cardDetailLevel":1}"""))
        // Guest and root each read their own value back, so the two in-memory profiles are kept
        // apart.
        assertEquals(2, read(call("GET", "/api/agileUserProfile?fields=cardDetailLevel", null))["cardDetailLevel"].asInt())
        assertEquals(1, read(call("GET", "/api/agileUserProfile?fields=cardDetailLevel", "root"))["cardDetailLevel"].asInt())
        // The guest's stored profile still has level 1, so the level 2 posted by the guest never
        // reached the store.
        assertEquals(1, transientEntityStore.transactional { security.guest.toXd<XdUser>().agileProfile.detailLevel })

        // a guest's call after the clean-up is due runs it in the background, and it sets the next one
        val nextCleanUp = AgileUserProfileServiceImpl::class.java.getDeclaredField("nextCleanUp").also { it.isAccessible = true }
                .get(TestHost.host.context.getBean(AgileUserProfileServiceImpl::class.java)) as AtomicLong
        // Zero makes the clean-up due at once.
        nextCleanUp.set(0)
        // Taken before the call, so any rescheduled time must be at or after it.
        val due = System.currentTimeMillis()
        read(call("GET", "/api/agileUserProfile?fields=cardDetailLevel", null))
        // Waits until the next clean-up is set between due and one minute from now. takeIf gives
        // null until then, which keeps poll waiting.
        poll { nextCleanUp.get().takeIf { it in due..System.currentTimeMillis() + 60000L } }
    }

    @Test
    fun `the board's keyboard shortcuts are in the host's key list after the start`() {
        // Touching the host starts it, which registers the shortcuts read next.
        TestHost.host
        // Keeps only the shortcuts whose description key has one of the two prefixes.
        val agile = keyStrokes.values.filter { it.descriptionKey.startsWith("jetbrains.youtrack.agile.") || it.descriptionKey.startsWith("SprintShortcutsDescriptions.") }
        assertEquals(20, agile.size)
        val byName = agile.associateBy { it.name }
        // Bindings are keyed by operating system, and the null key holds the binding for other
        // systems.
        assertEquals("Cmd+Down", byName.getValue("MoveIssueDown").bindings[UserOS.MACINTOSH].toString())
        assertEquals("Ctrl+Down", byName.getValue("MoveIssueDown").bindings[null].toString())
        assertEquals("Shift+Tab", byName.getValue("EditIssuePrevField").bindings[null].toString())
        assertEquals("F4", byName.getValue("EditIssueEstimation").bindings[null].toString())
    }

    @Test
    fun `sprint changes are in the issue's history, one event per board, hidden from a reader who may not see the board`() {
        val (boardA, sprintA) = board("HistA")
        board("HistB")
        val (id, idReadable) = issue("History of sprints")
        // One command puts the issue into First Sprint on both boards, and the next call removes
        // it from HistA.
        read(call("POST", "/api/commands", "alice", """{"query":"Board HistA First Sprint Board HistB First Sprint","issues":[{"id":"$id"}]}"""))
        read(call("DELETE", "/api/agiles/$boardA/sprints/$sprintA/issues/$id", "alice"))

        val changes = read(call("GET", "/rest/issue/$idReadable/changes", "alice")).toList()
        // Expects the two additions, HistB first, then the removal on HistA, each shown per board.
        assertEquals(listOf("SPRINT Board HistB Sprints: +First Sprint", "SPRINT Board HistA Sprints: +First Sprint", "SPRINT Board HistA Sprints: -First Sprint"),
            changes.map { "${it["category"].asText()} ${it["field"].asText()} ${it["presentation"].asText()}" })
        // Both additions come from the same command and carry the same change id.
        assertEquals(changes[0]["id"], changes[1]["id"])
        assertTrue(changes[2]["html"].asText().contains("""<div class="old"><a href="/agiles/$boardA/$sprintA">First Sprint</a>"""), changes[2]["html"].asText())
        // A removed sprint is given as the board name, a colon, and the sprint name.
        assertEquals("HistA:First Sprint", changes[2]["change"]["removed"][0].asText())

        // bob may not see either board, so the history shows him no sprint changes.
        assertEquals(0, read(call("GET", "/rest/issue/$idReadable/changes", "bob")).size())
    }

    @Test
    fun `notifications and the old REST issue field name the issue's sprints the reader may see`() {
        val (board, sprint) = board("MailA")
        val (id, idReadable) = issue("Mail of sprints")
        read(call("POST", "/api/agiles/$board/sprints/$sprint/issues?fields=id", "alice", """{"id":"$id"}"""))

        // The first line is the change, and the second lists the sprints with a link built from
        // the host's port.
        assertEquals(listOf("MailA: +First Sprint -", "Sprints of MailA: First Sprint <http://127.0.0.1:${TestHost.host.port}/agiles/$board/$sprint>"),
            read(call("GET", "/rest/issue/$idReadable/notification", "alice")).map { it.asText() })
        val field = read(call("GET", "/rest/issue/$idReadable", "alice"))["field"]
        // The old REST issue gives the sprint field with ids in board:sprint form.
        assertEquals("""[{"name":"sprint","value":[{"value":"First Sprint","id":"MailA:First Sprint"}]}]""", field.toString())

        // bob may not see the board, so he gets no notification lines and no sprint field.
        assertEquals(0, read(call("GET", "/rest/issue/$idReadable/notification", "bob")).size())
        assertEquals(0, read(call("GET", "/rest/issue/$idReadable", "bob"))["field"].size())
    }

    @Test
    fun `the old REST admin resource creates, reads and updates boards and reads their sprints`() {
        // The old resource names projects by short name and answers 201 on creation.
        val created = call("POST", "/rest/admin/agile", "alice", """{"name":"OldRest","project":[{"id":"DEMO"}]}""")
        assertEquals(201, created.status, created.body)
        val board = read(call("GET", "/rest/admin/agile/OldRest", "alice"))
        assertEquals(listOf("DEMO"), board["project"].map { it["id"].asText() })
        val id = board["id"].asText()
        // Builds the old-style path of the board's first sprint, whose name is returned under
        // "version".
        val sprint = "/rest/admin/agile/$id/sprint/${board["sprint"][0]["id"].asText()}"
        assertEquals("First Sprint", read(call("GET", sprint, "alice"))["version"].asText())

        // The PUT renames the board and replaces its project with SIDE, which the listing then
        // shows.
        read(call("PUT", "/rest/admin/agile/$id", "alice", """{"name":"OldRest2","project":[{"id":"SIDE"}]}"""))
        val listed = read(call("GET", "/rest/admin/agile", "alice")).first { it["id"].asText() == id }
        assertEquals("OldRest2 [SIDE]", "${listed["name"].asText()} ${listed["project"].map { it["id"].asText() }}")

        // The remaining calls check the refusal and not-found statuses, and the 400 for an unknown
        // project.
        read(call("GET", "/rest/admin/agile/$id", "bob"), 403)
        read(call("GET", sprint, "carol"), 403)
        read(call("GET", "/rest/admin/agile/$id/sprint/NoSuchSprint", "alice"), 404)
        read(call("GET", "/rest/admin/agile/NoSuchBoard", "alice"), 404)
        read(call("POST", "/rest/admin/agile", "alice", """{"name":"OldRest3","project":[{"id":"NOPE"}]}"""), 400)
    }

    @Test
    fun `the old REST answers 412 naming the field when an issue is saved without a value its project requires`() {
        // Sets whether Type may be empty in SIDE, inside its own transaction.
        fun typeCanBeEmpty(value: Boolean) = transientEntityStore.transactional {
            XdProjectCustomField.all().asSequence().first { it.project.shortName == "SIDE" && it.prototype.name == "Type" }.canBeEmpty = value
        }
        // Starts the host before the store is touched directly.
        TestHost.host
        typeCanBeEmpty(false)
        // The finally block puts the flag back even if the assertion fails, so later SIDE issues
        // can be created without a Type.
        try {
            assertEquals("Type", read(call("PUT", "/rest/issue?project=SIDE&summary=Untyped", "alice"), 412)["field"].asText())
        } finally {
            typeCanBeEmpty(true)
        }
        // With Type optional again, the same untyped issue is created.
        assertEquals(201, call("PUT", "/rest/issue?project=SIDE&summary=Untyped", "alice").status)
    }

    @Test
    fun `the migrations bring a store of an older version right once, and the start running them again changes nothing`() {
        val (board, sprint) = board("Migrated")
        // Gives carol a stored profile, so the state holds a profile of an ordinary user.
        read(call("POST", "/api/agileUserProfile?fields=id", "carol", """{"cardDetailLevel":3}"""))
        fun user(login: String) = XdUser.all().asSequence().first { it.login == login }
        // One line per profile, giving its owner, entity type, detail level and TV mode, sorted. A
        // last line gives the sprint name, the board's explicit flag and whether report settings
        // exist.
        fun state() = transientEntityStore.transactional {
            XdAgileUserProfile.all().asSequence().map { "${it.owner.login} ${it.entity.type} ${it.detailLevel} ${it.isTVMode}" }.sorted().toList() +
                "${entity(sprint).getProperty("versionName")} ${entity(board).getProperty("isExplicit")} ${entity(board).getLink("reportSettings") != null}"
        }
        val before = state()
        // With the store already current, running all migrations leaves the state unchanged.
        RefactoringRunner.runAll(PLUGIN_PACKAGE)
        assertEquals(before, state())

        transientEntityStore.transactional {
            // as an older version left it: a sprint under the name now reserved, a board without the explicit flag and report
            // settings, a plain profile of the super-user, a spare profile of the guest; no migration applied yet
            entity(sprint).setProperty("versionName", "Current sprint")
            // Clears the explicit flag and deletes the board's report settings.
            entity(board).toXd<XdAgile>().apply { isExplicit = false; reportSettings.delete() }
            user("root").agileProfile.delete()
            // Replaces root's profile with a new one in the plain profile type.
            XdAgileUserProfile.new(user("root"))
            // A second, raw guest profile made directly in the session, with detail level 1.
            DnqUtils.getCurrentTransientSession().newEntity("AgileUserProfile").apply { setLink("owner", user("guest").entity); setProperty("detailLevel", 1) }
            // Clearing the applied list makes runAll treat every migration as not yet applied.
            XdApplicationMetaData.all().first().appliedRefactorings = null
            // these first: the store refuses to flush a reserved sprint name or a board without report settings
            listOf(RefactoringRenameCurrentSprints(), RefactoringCreateReportConfigs()).forEach { RefactoringRunner.run(it) }
            RefactoringRunner.runAll(PLUGIN_PACKAGE)
        }
        val after = state()
        // The reserved name becomes "Current sprint 2", and the board is explicit again and has
        // report settings.
        assertEquals("Current sprint 2 true true", after.last())
        assertTrue("carol AgileUserProfile 1 true" in after, after.toString())
        // root is left with one profile only, of the inaccessible type.
        assertEquals(listOf("InaccessibleAgileUserProfile"), after.filter { it.startsWith("root ") }.map { it.split(" ")[1] })
        assertEquals(1, after.count { it.startsWith("guest ") })
        // The state list is one line per profile plus the final board line, so the equality means
        // each user has exactly one profile.
        assertEquals(transientEntityStore.transactional { XdUser.all().size() }, after.size - 1)
        // Running the migrations a second time changes nothing.
        RefactoringRunner.runAll(PLUGIN_PACKAGE)
        assertEquals(after, state())
    }

    @Test
    fun `a workflow reads a board's author and an issue's sprints on the board`() {
        val (board, sprint) = board("Workflow board")
        val (issue, _) = issue("Workflow issue")
        read(call("POST", "/api/agiles/$board/sprints/$sprint/issues?fields=id", "alice", """{"id":"$issue"}"""))
        transientEntityStore.transactional {
            // Calls the WF_Agile functions by name inside a transaction. getAuthor gives the
            // board's creator as an entity.
            assertEquals("alice", (Workflows.call("WF_Agile", "getAuthor", entity(board)) as Entity).getProperty("login"))
            // getIssueSprints gives the sprint entities, whose id strings match the REST sprint
            // id.
            assertEquals(listOf(sprint), (Workflows.call("WF_Agile", "getIssueSprints", entity(issue), entity(board)) as Iterable<*>).map { (it as Entity).toIdString() })
        }
    }
}
