/*
 * Checks the sprint reports of agile boards, and the stand-alone reports, through the REST API;
 * each test builds its own history of three estimated issues. Helpers create the issues, put them
 * in the first sprint of a new scrum board and set the sprint's dates. Every request goes through
 * send, which fails the test on any status but 200. The same burndown counts and cumulative flow
 * samples are expected from a board's sprint, from a stand-alone report over a query and from the
 * old /rest/reports beans. Expected days are worked out from today, so the results follow the
 * host's default time zone.
 */
package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.agile.TestHost.call
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Each test calls the server as alice through send; the 400, 403 and 404 cases go through call
 * directly so their status can be checked.
 */
class ReportsTest {
    private val mapper = ObjectMapper()
    // the boards' owner has no time zone of their own: the host's default one
    private val today = LocalDate.now()

    /**
     * Fails the test on any status other than 200, using the body as the failure message, and only
     * then parses the body as JSON.
     */
    private fun send(method: String, path: String, body: String? = null): JsonNode =
            call(method, path, "alice", body).let { assertEquals(200, it.status, it.body); mapper.readTree(it.body) }

    /**
     * The command text and the readable ids go into the JSON unescaped, so they must not contain
     * quotes or backslashes.
     */
    private fun command(command: String, vararg issues: String) =
            send("POST", "/api/commands", """{"query":"$command","issues":[${issues.joinToString { """{"idReadable":"$it"}""" }}]}""")

    /** Three new open issues of [project] estimated 1h, 2h and 3h: today the first is resolved and the second moved to In Progress. */
    private fun history(tag: String, project: String = "DEMO"): List<String> {
        // Estimations are it hours, so the three issues are estimated 1h, 2h and 3h, 360 minutes
        // in all; only their readable ids are kept.
        val issues = (1..3).map {
            send("POST", "/api/issues?fields=idReadable", """{"project":{"shortName":"$project"},"summary":"$tag $it",
                "customFields":[{"name":"State","value":{"name":"Open"}},{"name":"Estimation","value":"${it}h"}]}""")["idReadable"].asText()
        }
        // Resolving the 1h issue makes the default burndown fall from 3 to 2 today, and from 360
        // minutes to 300 when estimation is counted.
        command("State Fixed", issues[0])
        // In Progress is not a resolved state, so this issue still counts as remaining, and the
        // flow gets one issue in each state.
        command("State In Progress", issues[1])
        return issues
    }

    /** A scrum board whose first sprint holds [issues]: the board's and the sprint's ids. */
    private fun board(name: String, issues: List<String>): Pair<String, String> {
        // The project prefix of the first readable id finds an issue of that project, whose
        // project id the board needs; all the issues must share that project.
        val project = send("GET", "/api/issues?query=project:%20${issues[0].substringBefore('-')}&fields=project(id)")[0]["project"]["id"].asText()
        // The scrum template gives the board one sprint, whose id is read from sprints[0].
        val board = send("POST", "/api/agiles?template=scrum&fields=id,sprints(id)", """{"name":"$name","projects":[{"id":"$project"}]}""")
        // Relies on the template naming that sprint First Sprint; one command adds every issue to
        // it at once.
        command("Board $name First Sprint", *issues.toTypedArray())
        return board["id"].asText() to board["sprints"][0]["id"].asText()
    }

    /**
     * Epoch milliseconds of the day's midnight in UTC, not in the host's zone.
     */
    private fun utc(day: LocalDate) = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * The finish is the last millisecond of the finish day: with finish today+4 it is midnight UTC
     * of today+5 minus 1, so the finish day lies inside the sprint.
     */
    private fun schedule(board: String, sprint: String, start: LocalDate, finish: LocalDate) =
            send("POST", "/api/agiles/$board/sprints/$sprint", """{"start":${utc(start)},"finish":${utc(finish.plusDays(1)) - 1}}""")

    /**
     * One float per point of a remainingEstimation or cumulativeSpentTime series, in the server's
     * order.
     */
    private fun values(points: JsonNode) = points.map { it["value"].floatValue() }

    /**
     * Each sample becomes its list of counts, one per entry of the data's names.
     */
    private fun samples(data: JsonNode) = data["sample"].map { sample -> sample["values"].map { it.asInt() } }

    /**
     * Expected flow over a period that starts two days ago: three samples with no issues, then one
     * issue each in Open, In Progress and Fixed.
     */
    private val flowOfHistory = listOf(listOf(0, 0, 0), listOf(0, 0, 0), listOf(0, 0, 0), listOf(1, 1, 1))

    @Test
    fun `a sprint's report is the burndown or the cumulative flow of its issues' history`() {
        val (board, sprint) = board("Report board", history("Sprint report"))
        // The escaped dollar stops Kotlin from reading $type as a template, so the response names
        // its report type.
        val report = "/api/agiles/$board/sprints/$sprint/report?fields=\$type,data(remainingEstimation(time,value),names,sample(values))"

        // an unscheduled sprint: the last two weeks, three issues to do until one was resolved today
        val unscheduled = send("GET", report)["data"]["remainingEstimation"]
        // Unscheduled, the report starts 13 days back. It has fifteen points: fourteen with all 3
        // issues and a last one with 2 after today's resolution.
        assertEquals(today.minusDays(13).toString(), unscheduled[0]["time"].asText())
        assertEquals(List(14) { 3f } + 2f, values(unscheduled))

        // The sprint runs from two days ago to four days ahead.
        schedule(board, sprint, today.minusDays(2), today.plusDays(4))
        // Only four points and none for the days still ahead; the count drops to 2 on the last
        // one.
        assertEquals(listOf(3f, 3f, 3f, 2f), values(send("GET", report)["data"]["remainingEstimation"]))

        // This setting turns the same sprint's report into a cumulative flow, as $type shows
        // below.
        send("POST", "/api/agiles/$board/reportSettings", """{"doNotUseBurndown":true}""")
        val flow = send("GET", report)
        assertEquals("SprintBasedCumulativeFlowReport", flow["\$type"].asText())
        // The flow's series are the State values in board column order, as the column swap in the
        // settings test shows.
        assertEquals(listOf("Open", "In Progress", "Fixed"), flow["data"]["names"].map { it.asText() })
        assertEquals(flowOfHistory, samples(flow["data"]))
    }

    @Test
    fun `the burndown of a sprint on projects that track time counts the time spent on its issues`() {
        // TIME tracks time, unlike DEMO, where the spent-time axis is refused.
        val issues = history("Work items", "TIME")
        // 30 minutes of work on the second issue yesterday, 45 on the third today
        send("POST", "/api/issues/${issues[1]}/timeTracking/workItems",
                """{"duration":{"minutes":30},"date":${today.minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()}}""")
        // No date is given; the assertions below count this item on today.
        send("POST", "/api/issues/${issues[2]}/timeTracking/workItems", """{"duration":{"minutes":45}}""")
        // The board is made after the work items, and they still count in its report.
        val (board, sprint) = board("Work item board", issues)
        schedule(board, sprint, today.minusDays(2), today.plusDays(4))
        // This axis counts minutes and adds a cumulativeSpentTime series.
        send("POST", "/api/agiles/$board/reportSettings", """{"yaxis":{"name":"ESTIMATION_AND_SPENT_TIME"}}""")

        val data = send("GET", "/api/agiles/$board/sprints/$sprint/report?fields=data(remainingEstimation(value),cumulativeSpentTime(value))")["data"]
        // minutes left: less the work done and, today, the remaining hour of the resolved issue
        assertEquals(listOf(360f, 360f, 330f, 225f), values(data["remainingEstimation"]))
        // Running total of work: 30 yesterday, and 30 + 45 = 75 today.
        assertEquals(listOf(0f, 0f, 30f, 75f), values(data["cumulativeSpentTime"]))
        // The board's totals keep the resolved issue's hour in the 360-minute estimation and sum
        // the spent time to 75.
        val totals = send("GET", "/api/agiles/$board/sprints/$sprint/board?fields=timeTrackingData(estimation,spentTime)")["timeTrackingData"]
        assertEquals(360, totals["estimation"].asInt(), totals.toString())
        assertEquals(75f, totals["spentTime"].floatValue())
    }

    @Test
    fun `report settings change the report and a change of settings, sprint or columns recalculates it`() {
        val (board, sprint) = board("Settings board", history("Report settings"))
        schedule(board, sprint, today.minusDays(2), today.plusDays(4))
        val report = "/api/agiles/$board/sprints/$sprint/report?fields=data(remainingEstimation(value),names,sample(values))"
        // The default axis counts unresolved issues, as in the sprint report test.
        assertEquals(listOf(3f, 3f, 3f, 2f), values(send("GET", report)["data"]["remainingEstimation"]))

        // no spent time where the board's projects don't track time
        val spentTime = call("POST", "/api/agiles/$board/reportSettings", "alice", """{"yaxis":{"name":"ESTIMATION_AND_SPENT_TIME"}}""")
        assertEquals(400, spentTime.status, spentTime.body)
        assertTrue(spentTime.body.contains("Cannot use time tracking for this board"), spentTime.body)
        // minutes of the board's estimation field
        send("POST", "/api/agiles/$board/reportSettings", """{"yaxis":{"name":"ESTIMATION"}}""")
        // The same 360 minutes as on TIME, falling by the resolved issue's 60 to 300, with no work
        // items here.
        assertEquals(listOf(360f, 360f, 360f, 300f), values(send("GET", report)["data"]["remainingEstimation"]))

        // the sub-query leaves the issue still open
        send("POST", "/api/agiles/$board/reportSettings", """{"subQuery":"State: Open"}""")
        // Only the 3h issue is still Open, so every day shows its 180 minutes, including the days
        // before today.
        assertEquals(listOf(180f, 180f, 180f, 180f), values(send("GET", report)["data"]["remainingEstimation"]))

        // one more day in the past
        schedule(board, sprint, today.minusDays(3), today.plusDays(4))
        // Five points now, all still 180.
        assertEquals(listOf(180f, 180f, 180f, 180f, 180f), values(send("GET", report)["data"]["remainingEstimation"]))

        // Null clears the sub-query, so the flow counts all three issues again.
        send("POST", "/api/agiles/$board/reportSettings", """{"doNotUseBurndown":true,"subQuery":null}""")
        assertEquals(listOf("Open", "In Progress", "Fixed"), send("GET", report)["data"]["names"].map { it.asText() })
        val columns = send("GET", "/api/agiles/$board?fields=columnSettings(columns(id,ordinal))")["columnSettings"]["columns"]
        // Swapping the ordinals of the first and third columns puts Fixed first and Open last.
        send("POST", "/api/agiles/$board/columnSettings/columns/${columns[0]["id"].asText()}", """{"ordinal":2}""")
        send("POST", "/api/agiles/$board/columnSettings/columns/${columns[2]["id"].asText()}", """{"ordinal":0}""")
        val reordered = send("GET", report)["data"]
        assertEquals(listOf("Fixed", "In Progress", "Open"), reordered["names"].map { it.asText() })
        // The samples follow the new order, but each holds the same count in every state, so only
        // the names show the swap.
        assertEquals(List(4) { listOf(0, 0, 0) } + listOf(listOf(1, 1, 1)), samples(reordered))
    }

    @Test
    fun `stand-alone reports over a query and a period, and their data as the old REST beans`() {
        // The issues are not put on any board; the reports find them by the summary text given as
        // query.
        history("Standalone report")
        // A shared JSON fragment holding the query and a range from midnight two days ago to the
        // last millisecond of today, in the host's zone. The caller supplies the range's closing
        // brace, and ${'$'} puts a literal dollar sign in the raw string.
        val period = """"query":"Standalone report","range":{"${'$'}type":"FixedTimeRange",
            "from":${today.minusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()},
            "to":${today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1}"""
        val burndown = send("POST", "/api/reports?fields=id,data(remainingEstimation(value))",
                """{"${'$'}type":"IndependentBurndownReport","name":"Standalone burndown",$period}}""")
        // The same counts as the board's sprint report over the same days.
        assertEquals(listOf(3f, 3f, 3f, 2f), values(burndown["data"]["remainingEstimation"]))
        val range = send("GET", "/api/reports/${burndown["id"].asText()}?fields=range(${'$'}type,from,to)")["range"]
        assertEquals("FixedTimeRange", range["${'$'}type"].asText())
        // The stored range gives back the from millisecond that was sent.
        assertEquals(today.minusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), range["from"].asLong())

        // the ids of the State field and of its values
        val (state, states) = transientEntityStore.transactional {
            XdCustomFieldPrototype.findByName("State")!!.entity.toIdString() to
                    listOf("Open", "In Progress", "Fixed").map { name -> XdField.all().asSequence().first { it.name == name }.entity.toIdString() }
        }
        // Every value gets the same color id, and the values are listed in the order the names are
        // expected.
        val flow = send("POST", "/api/reports?fields=id,data(names,sample(values))",
                """{"${'$'}type":"IndependentCumulativeFlowReport","name":"Standalone flow",$period},"customField":{"id":"$state"},
                "values":[${states.joinToString { """{"element":{"id":"$it"},"color":{"id":"1"}}""" }}]}""")
        assertEquals(listOf("Open", "In Progress", "Fixed"), flow["data"]["names"].map { it.asText() })
        assertEquals(flowOfHistory, samples(flow["data"]))
        // a value named by the id of something else (here the field) is not found
        assertEquals(404, call("POST", "/api/reports?fields=id", "alice", """{"${'$'}type":"IndependentCumulativeFlowReport","name":"Wrong flow",$period},
                "customField":{"id":"$state"},"values":[{"element":{"id":"$state"},"color":{"id":"1"}}]}""").status)

        // The old endpoint returns the data as a flat bean, with the series at the top level and
        // no data wrapper.
        val oldBurndown = send("GET", "/rest/reports/${burndown["id"].asText()}")
        assertEquals(listOf(3f, 3f, 3f, 2f), values(oldBurndown["remainingEstimation"]), oldBurndown.toString())
        // A positive time shows the report has been calculated.
        assertTrue(oldBurndown["lastCalculatedDate"].asLong() > 0, oldBurndown.toString())
        val oldFlow = send("GET", "/rest/reports/${flow["id"].asText()}")
        // In the old flow bean the state names sit under name.
        assertEquals(listOf("Open", "In Progress", "Fixed"), oldFlow["name"].map { it.asText() }, oldFlow.toString())
        assertEquals(flowOfHistory, samples(oldFlow), oldFlow.toString())
        // bob is refused the flow report that alice made.
        assertEquals(403, call("GET", "/rest/reports/${flow["id"].asText()}", "bob").status)
    }
}
