/*
 * Tests boards over /api/agiles and the old /rest/admin/agile path: creating, reading, editing and
 * deleting them, and their column, swimlane, colour and sprint settings. The companion holds
 * helpers that the other test classes import. json calls the API as a login and parses the answer,
 * projectId and issueId find entities by their readable names, board creates one from a template,
 * and waitForJobs polls the status until background jobs end. Tests use logins with different
 * rights and check both the stored settings and the status and message of refusals.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.agile.SprintsTest.Companion.firstSprint
import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Boards and their settings over /api/agiles (issue 12). */
class BoardsTest {
    companion object {
        val mapper = ObjectMapper()

        /** Calls the API and reads the JSON answer, failing on any status but 200. */
        fun json(method: String, path: String, login: String = "alice", body: String? = null): JsonNode {
            // Any status but 200 fails with the method, path and body in the message, so tests
            // that expect a refusal use call directly.
            val answer = call(method, path, login, body)
            assertEquals(200, answer.status, "$method $path: ${answer.body}")
            // An empty body is parsed as the JSON literal null, so an answer with no content still
            // gives a node.
            return mapper.readTree(answer.body.ifEmpty { "null" })
        }

        /**
         * Projects are found through the issues root can see. A project with no issues is
         * therefore not found, and first throws NoSuchElementException.
         */
        fun projectId(shortName: String): String =
                json("GET", "/api/issues?fields=project(id,shortName)", "root").map { it["project"] }.first { it["shortName"].asText() == shortName }["id"].asText()

        /**
         * The same lookup over all issues visible to root. An unknown readable id makes first
         * throw NoSuchElementException.
         */
        fun issueId(idReadable: String): String =
                json("GET", "/api/issues?fields=id,idReadable", "root").first { it["idReadable"].asText() == idReadable }["id"].asText()

        /** A new board on DEMO made from a template by [login]; its id. */
        fun board(name: String, template: String = "scrum", login: String = "alice"): String =
                json("POST", "/api/agiles?template=$template&fields=id", login, """{"name":"$name","projects":[{"id":"${projectId("DEMO")}"}]}""")["id"].asText()

        /** Waits until the board's background jobs are done. */
        fun waitForJobs(board: String, login: String = "alice") {
            // Polls at most 100 times, 100 ms apart, which is about ten seconds in all. If jobs
            // still run after that, it returns without failing and the caller reads the board as
            // it stands.
            repeat(100) {
                // hasJobs is read with the given login's rights, so that login must be able to see
                // the board.
                if (!json("GET", "/api/agiles/$board?fields=status(hasJobs)", login)["status"]["hasJobs"].asBoolean()) return
                Thread.sleep(100)
            }
        }

        /**
         * The text of one key from each element of a JSON array, name by default.
         */
        fun names(node: JsonNode, key: String = "name") = node.map { it[key].asText() }
    }

    @Test
    fun `boards are listed and read with their settings, only by those who may see them`() {
        val id = board("Read board")
        // One read of what the scrum template sets up: the creator as owner, one sprint named
        // First Sprint that is also current, a default backlog query that names the board,
        // Estimation as the estimation field and a valid status.
        val read = json("GET", "/api/agiles/$id?fields=name,projects(shortName),owner(login),sprints(name),currentSprint(name),backlog(query),estimationField(name),visibleForProjectBased,availableColumnFields(name),status(valid)")
        assertEquals("Read board", read["name"].asText())
        assertEquals(listOf("DEMO"), names(read["projects"], "shortName"))
        assertEquals("alice", read["owner"]["login"].asText())
        assertEquals(listOf("First Sprint"), names(read["sprints"]))
        assertEquals("First Sprint", read["currentSprint"]["name"].asText())
        assertTrue(read["backlog"]["query"].asText().contains("{Board Read board}"), read.toString())
        assertEquals("Estimation", read["estimationField"]["name"].asText())
        assertTrue(names(read["availableColumnFields"]).containsAll(listOf("State", "Type", "Priority")))
        assertTrue(read["status"]["valid"].asBoolean())

        // The kanban template turns sprints off and burndown reports off in a single board.
        val kanban = json("GET", "/api/agiles/${board("Kanban board", "kanban")}?fields=sprintsSettings(disableSprints),reportSettings(doNotUseBurndown)")
        assertTrue(kanban["sprintsSettings"]["disableSprints"].asBoolean() && kanban["reportSettings"]["doNotUseBurndown"].asBoolean())

        assertTrue("Read board" in names(json("GET", "/api/agiles?fields=name")))
        // A login with no access to the board sees it neither in the list nor by id. The read by
        // id answers 404 rather than 403.
        assertFalse("Read board" in names(json("GET", "/api/agiles?fields=name", "carol")))
        assertEquals(404, call("GET", "/api/agiles/$id?fields=name", "carol").status)
    }

    @Test
    fun `a board is created from its settings and shared, or refused with the plug-in's message`() {
        val project = projectId("DEMO")
        val developers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Developers" }["id"].asText()
        // No template parameter: the board is built from the body alone, with the caller as owner
        // and shared with the Developers group.
        val created = json("POST", "/api/agiles?fields=id,name,owner(login),visibleFor(name),reportSettings(doNotUseBurndown),sprints(name)", "alice",
                """{"name":"Team board","projects":[{"id":"$project"}],"reportSettings":{"doNotUseBurndown":true},"visibleFor":{"id":"$developers"}}""")
        assertEquals("alice", created["owner"]["login"].asText())
        assertEquals("Developers", created["visibleFor"]["name"].asText())
        assertTrue(created["reportSettings"]["doNotUseBurndown"].asBoolean())
        // Sharing lets a member of the group list the board.
        assertTrue("Team board" in names(json("GET", "/api/agiles?fields=name", "bob")))

        // Posts a board and checks its status and a part of its message. Passing null as template
        // leaves the parameter out, while nope gives ?fields=id&template=nope.
        fun refused(status: Int, message: String, login: String, body: String, template: String? = "scrum") {
            val answer = call("POST", "/api/agiles?fields=id" + (template?.let { "&template=$it" } ?: ""), login, body)
            assertEquals(status, answer.status, answer.body)
            assertTrue(answer.body.contains(message), answer.body)
        }
        // An unknown template name is refused with 400 and the localized message that names it.
        refused(400, Localization.noTemplateWithName("nope"), "alice", """{"name":"X","projects":[{"id":"$project"}]}""", "nope")
        refused(400, "Board name cannot contain the slash symbol", "alice", """{"name":"a/b","projects":[{"id":"$project"}]}""")
        // Without a template, an empty name is refused with 400.
        refused(400, "Board name is required", "alice", """{"name":"","projects":[{"id":"$project"}],"reportSettings":{}}""", null)
        // Naming a group to share with is refused with 403 for a user who may not share boards.
        refused(403, Localization.cantShareAgile(), "carol", """{"name":"Carol's","projects":[{"id":"$project"}],"visibleFor":{"id":"$developers"}}""")
        // a project the caller may not read is not found
        refused(404, "", "carol", """{"name":"Carol side","projects":[{"id":"${projectId("SIDE")}"}]}""")
        // root creates a user in no group, and that user gets 404 for DEMO, the same answer as for
        // a project it may not read.
        json("POST", "/api/admin/users", "root", """{"login":"ungrouped"}""")
        refused(404, "", "ungrouped", """{"name":"Ungrouped's","projects":[{"id":"$project"}]}""")
        // Refused boards leave nothing behind: even root lists neither of them.
        assertFalse(listOf("Carol side", "Ungrouped's").any { it in names(json("GET", "/api/agiles?fields=name", "root")) })
        // The same user can still make a board that isn't shared.
        board("Carol's own", login = "carol")
    }

    @Test
    fun `the old REST creates a board from the default template`() {
        // The old API takes projects as a project list with short names as ids and answers 201.
        // The board gets the scrum template's sprint and estimation field.
        val answer = call("POST", "/rest/admin/agile", "alice", """{"name":"Old REST board","project":[{"id":"DEMO"}]}""")
        assertEquals(201, answer.status, answer.body)
        val board = json("GET", "/api/agiles?fields=name,projects(shortName),sprints(name),estimationField(name)").first { it["name"].asText() == "Old REST board" }
        assertEquals(listOf("DEMO"), names(board["projects"], "shortName"))
        assertEquals(listOf("First Sprint"), names(board["sprints"]))
        assertEquals("Estimation", board["estimationField"]["name"].asText())

        board("Release-0") // a name that ends like an id is found by its name
        assertEquals("Release-0", json("GET", "/rest/admin/agile/Release-0")["name"].asText())
    }

    @Test
    fun `board settings are edited, the backlog query follows a rename, and projects are checked`() {
        val id = board("Before rename")
        // Renames the board and adds SIDE in one edit. The answer shows both projects and a
        // backlog query that names the board by its new name.
        val edited = json("POST", "/api/agiles/$id?fields=name,projects(shortName),backlog(query)", body =
                """{"name":"After rename","projects":[{"id":"${projectId("DEMO")}"},{"id":"${projectId("SIDE")}"}]}""")
        assertEquals("After rename", edited["name"].asText())
        assertEquals(setOf("DEMO", "SIDE"), names(edited["projects"], "shortName").toSet())
        assertTrue(edited["backlog"]["query"].asText().contains("{Board After rename}"), edited.toString())

        // An empty project list is refused with 400.
        val none = call("POST", "/api/agiles/$id", "alice", """{"projects":[]}""")
        assertEquals(400, none.status)
        assertTrue(none.body.contains("Cannot have a board with no projects"), none.body)
        // Adding the archived OLD project is accepted, but the next edit, a plain rename, is
        // refused with the archived-project message.
        json("POST", "/api/agiles/$id", body = """{"projects":[{"id":"${projectId("DEMO")}"},{"id":"${projectId("OLD")}"}]}""")
        val archived = call("POST", "/api/agiles/$id", "alice", """{"name":"Renamed again"}""")
        assertEquals(400, archived.status)
        assertTrue(archived.body.contains(Localization.cantHaveArchivedProject("Old project")), archived.body)
        // A user the board isn't shared with gets 404 on an edit, as on a read.
        assertEquals(404, call("POST", "/api/agiles/$id", "bob", """{"name":"Bob's"}""").status)
    }

    @Test
    fun `deleting a board removes its sprints and keeps the issues`() {
        val id = board("Doomed board")
        val sprint = json("GET", "/api/agiles/$id?fields=sprints(id)")["sprints"][0]["id"].asText()
        // Puts DEMO-1 in the board's only sprint, so the deletion removes a sprint that holds an
        // issue.
        json("POST", "/api/agiles/$id/sprints/$sprint/issues", body = """{"id":"${issueId("DEMO-1")}"}""")
        json("DELETE", "/api/agiles/$id")
        assertEquals(404, call("GET", "/api/agiles/$id?fields=name", "alice").status)
        // The issue survives the deletion of its sprint and board.
        assertTrue("DEMO-1" in names(json("GET", "/api/issues?fields=idReadable"), "idReadable"))
    }

    @Test
    fun `columns are reordered, limited, removed and added with a new value, and a user field is refused as their field`() {
        val id = board("Column board")
        val fields = "fields=columns(id,presentation,ordinal,isResolved,wipLimit(min,max))"
        val columns = json("GET", "/api/agiles/$id/columnSettings?$fields")["columns"]
        assertEquals(listOf("Open", "In Progress", "Fixed"), names(columns, "presentation"))
        assertEquals(listOf(false, false, true), columns.map { it["isResolved"].asBoolean() })
        // Ids in read order: Open, In Progress, Fixed.
        val (open, progress, fixed) = columns.map { it["id"].asText() }

        // Each column is edited on its own path: Fixed is moved to ordinal 0 and Open gets a WIP
        // limit from 1 to 3.
        json("POST", "/api/agiles/$id/columnSettings/columns/$fixed", body = """{"ordinal":0}""")
        json("POST", "/api/agiles/$id/columnSettings/columns/$open", body = """{"wipLimit":{"min":1,"max":3}}""")
        // Posting the whole list replaces the columns. The two given by id stay with their
        // settings, In Progress is left out and removed, and an entry with only field values makes
        // a new column with a new State value, created here by root.
        val updated = json("POST", "/api/agiles/$id/columnSettings?$fields", "root",
                """{"columns":[{"id":"$open"},{"id":"$fixed"},{"fieldValues":[{"name":"Review $id"}]}]}""")["columns"]
        val byName = updated.associateBy { it["presentation"].asText() }
        assertEquals(setOf("Open", "Fixed", "Review $id"), byName.keys)
        assertFalse(progress in updated.map { it["id"].asText() })
        assertTrue(byName.getValue("Fixed")["ordinal"].asInt() < byName.getValue("Open")["ordinal"].asInt())
        assertEquals(3, byName.getValue("Open")["wipLimit"]["max"].asInt())
        // The new value is then offered among the fields and values the board reads from its
        // column settings.
        assertTrue("Review $id" in names(json("GET", "/api/agiles/$id/columnSettings?fields=availableColumnFields(name)")["availableColumnFields"]))
        // The same new-value column from the default login is refused with 403.
        assertEquals(403, call("POST", "/api/agiles/$id/columnSettings", "alice", """{"columns":[{"fieldValues":[{"name":"Alice's $id"}]}]}""").status)
        val assignee = json("GET", "/api/admin/fields/Assignee", "root")["id"].asText()
        // A user field can't hold columns. The status and the message check are joined in one
        // string, so a failure shows both together with the body.
        call("POST", "/api/agiles/$id/columnSettings", "root", """{"field":{"id":"$assignee"}}""").let { assertEquals("400 true", "${it.status} ${"Unsupported columns field type detected: Assignee" in it.body}", it.body) }
    }

    @Test
    fun `swimlanes are set by a field, by project and by issues`() {
        val id = board("Swimlane board")
        // Maps field name to id among the fields the board offers. These ids are reused as
        // swimlane fields.
        val fieldIds = json("GET", "/api/agiles/$id?fields=availableColumnFields(id,name)")["availableColumnFields"].associate { it["name"].asText() to it["id"].asText() }
        val fields = "fields=swimlaneSettings(\$type,enabled,field(id),values(name))"
        // Posts new swimlane settings on the board and answers them as stored.
        fun swimlanes(settings: String) = json("POST", "/api/agiles/$id?$fields", body = """{"swimlaneSettings":$settings}""")["swimlaneSettings"]

        val byPriority = swimlanes("""{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"${fieldIds["Priority"]}"}}""")
        // Rows by Priority list its values. With the field id project, the values are the board's
        // projects, only DEMO at this point.
        assertEquals(listOf("Critical", "Normal", "Minor"), names(byPriority["values"]))
        assertEquals(listOf("DEMO"), names(swimlanes("""{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"project"}}""")["values"]))
        json("POST", "/api/agiles/$id", body = """{"projects":[{"id":"${projectId("DEMO")}"},{"id":"${projectId("SIDE")}"}]}""")
        // After SIDE is added, sending only SIDE as the value keeps just that row, presented by
        // the project's name.
        val named = json("POST", "/api/agiles/$id?fields=swimlaneSettings(values(name,presentation))", body =
                """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true,"field":{"id":"project"},"values":[{"name":"SIDE"}]}}""")
        assertEquals(listOf("Side project"), names(named["swimlaneSettings"]["values"], "presentation")) // issue 47: named project rows
        // The settings' own path edits them in place: sending values alone changes the rows and
        // keeps the project field, and the sprint board's swimlanes follow.
        json("POST", "/api/agiles/$id/swimlaneSettings", body = """{"${'$'}type":"AttributeBasedSwimlaneSettings","values":[{"name":"DEMO"},{"name":"SIDE"}]}""")
        assertEquals(listOf("DEMO", "SIDE"), names(json("GET", "/api/agiles/$id?$fields")["swimlaneSettings"]["values"]))
        assertEquals(listOf("DEMO", "SIDE"), names(json("GET", "/api/agiles/$id/sprints/${firstSprint(id)}/board?fields=swimlanes(name)")["swimlanes"]))
        // A value that matches no project is refused with 403 and Can't create value.
        val unknown = call("POST", "/api/agiles/$id/swimlaneSettings", "alice", """{"${'$'}type":"AttributeBasedSwimlaneSettings","values":[{"name":"NOPE"}]}""")
        assertEquals(403, unknown.status)
        assertTrue(unknown.body.contains("Can't create value"), unknown.body)
        // Switching to issue-based settings changes the stored type and keeps only the values
        // sent.
        val byType = swimlanes("""{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":true,"field":{"id":"${fieldIds["Type"]}"},"values":[{"name":"Feature"}]}""")
        assertEquals("IssueBasedSwimlaneSettings", byType["\$type"].asText())
        assertEquals(listOf("Feature"), names(byType["values"]))
        // On their own path, the issue-based settings store enabled as false and the new value
        // list.
        val onItsPath = json("POST", "/api/agiles/$id/swimlaneSettings?fields=enabled,values(name)",
                body = """{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":false,"values":[{"name":"Bug"},{"name":"Feature"}]}""")
        assertFalse(onItsPath["enabled"].asBoolean())
        assertEquals(listOf("Bug", "Feature"), names(onItsPath["values"])) // exactly the values sent, in place of those before
    }

    @Test
    fun `cards are coloured by a field or by project colours that are set and removed`() {
        val id = board("Colour board")
        val priority = json("GET", "/api/agiles/$id?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Priority" }["id"].asText()
        // Field-based colouring stores the chosen field as its prototype.
        val byField = json("POST", "/api/agiles/$id?fields=colorCoding(prototype(name))", body = """{"colorCoding":{"${'$'}type":"FieldBasedColorCoding","prototype":{"id":"$priority"}}}""")
        assertEquals("Priority", byField["colorCoding"]["prototype"]["name"].asText())

        // Switches to project-based coding before setting a colour for DEMO.
        json("POST", "/api/agiles/$id", body = """{"colorCoding":{"${'$'}type":"ProjectBasedColorCoding"}}""")
        val project = projectId("DEMO")
        json("POST", "/api/agiles/$id/colorCoding/projectColors", body = """{"project":{"id":"$project"},"color":{"id":"5"}}""")
        // Each project colour entry has the project's id as its own id, which is how the entry is
        // found.
        fun colour() = json("GET", "/api/agiles/$id/colorCoding?fields=projectColors(id,color(id))")["projectColors"].first { it["id"].asText() == project }["color"]["id"].asText()
        assertEquals("5", colour())
        // Deleting the entry sets DEMO back to colour id 0, and it stays in the list, since
        // colour() still finds it.
        json("DELETE", "/api/agiles/$id/colorCoding/projectColors/$project")
        assertEquals("0", colour())
    }

    @Test
    fun `settings are served on the sub-paths of their properties, a colour coding on its own`() {
        val id = board("Sub-path board")
        val fieldIds = json("GET", "/api/agiles/$id?fields=availableColumnFields(id,name)")["availableColumnFields"].associate { it["name"].asText() to it["id"].asText() }
        // Issue-based settings with a default card type, so the sub-paths below have content to
        // serve.
        json("POST", "/api/agiles/$id", body = """{"swimlaneSettings":{"${'$'}type":"IssueBasedSwimlaneSettings","enabled":true,"field":{"id":"${fieldIds["Type"]}"},
            "values":[{"name":"Feature"}],"defaultCardType":{"name":"Task"}}}""")
        // Posting to the values sub-path appends a value: Feature, then Bug.
        json("POST", "/api/agiles/$id/swimlaneSettings/values", body = """{"name":"Bug"}""")
        assertEquals(listOf("Feature", "Bug"), names(json("GET", "/api/agiles/$id/swimlaneSettings/values?fields=name")))
        assertEquals("Task", json("GET", "/api/agiles/$id/swimlaneSettings/defaultCardType?fields=name")["name"].asText())
        val open = json("GET", "/api/agiles/$id/columnSettings?fields=columns(id)")["columns"][0]["id"].asText()
        // Each column's field values have their own path, and the first column holds Open.
        assertEquals(listOf("Open"), names(json("GET", "/api/agiles/$id/columnSettings/columns/$open/fieldValues?fields=name")))

        // Sends a colour coding of the given type to the colorCoding path and answers the stored
        // type. prototype is raw JSON appended to the body.
        fun colorCoding(method: String, type: String, prototype: String = "") = json(method, "/api/agiles/$id/colorCoding?fields=${'$'}type", body =
                """{"${'$'}type":"$type"$prototype}""")["${'$'}type"].asText()
        // DELETE removes the coding, POST sets a field-based one and PUT replaces it with a
        // project-based one, which the board read confirms.
        json("DELETE", "/api/agiles/$id/colorCoding")
        assertEquals("FieldBasedColorCoding", colorCoding("POST", "FieldBasedColorCoding", ""","prototype":{"id":"${fieldIds["Priority"]}"}"""))
        assertEquals("ProjectBasedColorCoding", colorCoding("PUT", "ProjectBasedColorCoding"))
        assertEquals("ProjectBasedColorCoding", json("GET", "/api/agiles/$id?fields=colorCoding(${'$'}type)")["colorCoding"]["${'$'}type"].asText())

        // on their paths, the board's settings are changed only by those who may change the board
        val developers = json("GET", "/api/groups?fields=id,name").first { it["name"].asText() == "Developers" }["id"].asText()
        // Once the board is shared with Developers, a member can read it but gets 403 on the
        // column and sprint settings paths, and both settings stay as they were.
        json("POST", "/api/agiles/$id", body = """{"visibleFor":{"id":"$developers"}}""")
        val columns = """{"field":{"id":"${fieldIds["Priority"]}"}}"""
        assertEquals(403, call("POST", "/api/agiles/$id/columnSettings", "bob", columns).status)
        assertEquals(403, call("POST", "/api/agiles/$id/sprintsSettings", "bob", """{"explicitQuery":"Type: Bug"}""").status)
        val unchanged = json("GET", "/api/agiles/$id?fields=columnSettings(field(name)),sprintsSettings(explicitQuery)", "bob")
        assertEquals("State", unchanged["columnSettings"]["field"]["name"].asText())
        // The ?. call covers an answer without explicitQuery, where JsonNode.get gives null.
        assertNotEquals("Type: Bug", unchanged["sprintsSettings"]["explicitQuery"]?.asText())
        // The owner can make both changes on the same paths.
        json("POST", "/api/agiles/$id/columnSettings", body = columns)
        assertEquals("Type: Bug", json("POST", "/api/agiles/$id/sprintsSettings?fields=explicitQuery", body = """{"explicitQuery":"Type: Bug"}""")["explicitQuery"].asText())
    }

    @Test
    fun `settings without a swimlane field or linking an entity of another type are refused`() {
        val id = board("Refused settings board")
        // Enabled attribute rows without a field are refused with 400.
        val noField = call("POST", "/api/agiles/$id", "alice", """{"swimlaneSettings":{"${'$'}type":"AttributeBasedSwimlaneSettings","enabled":true}}""")
        assertEquals(400, noField.status)
        assertTrue(noField.body.contains("Field should be selected"), noField.body)

        val issue = issueId("DEMO-1")
        // An id of the wrong entity type, here an issue given as a group or as a field, is not
        // found and answers 404.
        assertEquals(404, call("POST", "/api/agiles/$id", "alice", """{"visibleFor":{"id":"$issue"}}""").status)
        assertEquals(404, call("POST", "/api/agiles/$id/reportSettings", "alice", """{"estimationBurndownField":{"id":"$issue"}}""").status)
    }

    @Test
    fun `switching the sprint mode migrates the board`() {
        val fields = "fields=sprintsSettings(isExplicit,disableSprints,sprintSyncField(name)),sprints(name,archived)"
        // A board with a second sprint. Disabling sprints migrates the board in a background job,
        // so the test waits before it reads, and only First Sprint is left.
        val disabled = board("No sprints board")
        json("POST", "/api/agiles/$disabled/sprints", body = """{"name":"Second"}""")
        json("POST", "/api/agiles/$disabled", body = """{"sprintsSettings":{"disableSprints":true}}""")
        waitForJobs(disabled)
        assertEquals(listOf("First Sprint"), names(json("GET", "/api/agiles/$disabled?$fields")["sprints"]))

        val synced = board("Synced board")
        json("POST", "/api/agiles/$synced", body = """{"projects":[{"id":"${projectId("DEMO")}"},{"id":"${projectId("SIDE")}"}]}""")
        val type = json("GET", "/api/agiles/$synced?fields=availableColumnFields(id,name)")["availableColumnFields"].first { it["name"].asText() == "Type" }["id"].asText()
        // Setting isExplicit to false with a sync field makes the sprints follow the values of
        // Type, again in a background job.
        json("POST", "/api/agiles/$synced", body = """{"sprintsSettings":{"isExplicit":false,"sprintSyncField":{"id":"$type"}}}""")
        waitForJobs(synced)
        val all = json("GET", "/api/agiles/$synced?$fields")["sprints"]
        val sprints = all.associate { it["name"].asText() to it["archived"].asBoolean() }
        // a sprint for each value (one for a name that SIDE's bundle has too) and for the empty one; the explicit sprint is archived
        assertEquals(mapOf("First Sprint" to true, "Bug" to false, "Feature" to false, "Task" to false, "No Type" to false), sprints)
        // The map has one key per name, so equal sizes mean that no two sprints share a name, for
        // example no second Bug from SIDE's bundle.
        assertEquals(sprints.size, all.size())
    }
}
