package jetbrains.youtrack.agile

import jetbrains.youtrack.start.Host
import jetbrains.youtrack.start.start
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** Starts the host stand-in with the plug-in once, on a free port of 127.0.0.1, with the test data file. */
object TestHost {
    /**
     * The host starts on first use. Port 0 lets the system pick a free port, which host.port then
     * reports.
     */
    val host: Host by lazy { start(0, File(javaClass.getResource("/test-data.json")!!.toURI())) }
    private val client = HttpClient.newHttpClient()

    /**
     * The status and the raw body are kept, so refused calls can be checked too.
     */
    class Answer(val status: Int, val body: String)

    /** Calls the REST API as [login] (null: the guest), with an optional JSON body. */
    fun call(method: String, path: String, login: String? = null, body: String? = null): Answer {
        // The JSON headers are sent even when there is no body.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port}$path"))
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
        // Basic auth sends "login:", a login with an empty password.
        login?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }
}
