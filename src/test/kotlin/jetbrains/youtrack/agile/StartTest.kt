/*
 * Runs against the host that TestHost starts once: a signed-in user gets a JSON array of boards, a
 * guest's attempt to create a board is refused with 403 and the localized guest message, and the
 * named beans exist in the host's context.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.TestHost.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `a signed-in user lists boards and the guest may not create one`() {
        val list = call("GET", "/api/agiles?fields=id,name", "alice")
        assertEquals(200, list.status, list.body)
        assertTrue(list.body.trim().startsWith("["), list.body)

        // A null login sends no Authorization header, so the request is made as the guest.
        val create = call("POST", "/api/agiles?fields=id,name", null, """{"name":"Guest board","projects":[{"shortName":"DEMO"}]}""")
        assertEquals(403, create.status, create.body)
        assertTrue(create.body.contains(Localization.guestCantUseAgile()), create.body)
    }

    @Test
    fun `the beans the plug-in looks up by name are registered`() {
        listOf("agileCache", "sprintIssuesService", "swimlaneSettingsWrapperCollection", "agileQueryAnalyzer", "defaultAgileTemplate", "sprintListenerContainer")
                .forEach { assertTrue(TestHost.host.context.containsBean(it), it) }
    }
}
