// Stand-in for the YouTrack tracker's REST framework: URLs of the old REST resources (served under /rest).
package webr.framework.url

import jetbrains.mps.webr.runtime.uri.QueryParameter
import java.net.URI
import java.net.URLEncoder

class RestUri(private val path: List<String>, private val query: List<QueryParameter> = emptyList()) {
    fun addPathElements(vararg elements: String) = RestUri(path + elements, query)

    fun addQueryParameters(vararg parameters: QueryParameter) = RestUri(path, query + parameters)

    fun toURI(): URI = URI.create(toString())

    override fun toString(): String = "/rest/" + path.joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8) } +
            query.joinToString("&", prefix = if (query.isEmpty()) "" else "?") { it.name + "=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
}

object UrlUtil {
    @JvmStatic
    fun getRestPathUri(path: Array<String>): RestUri = RestUri(path.toList())
}
