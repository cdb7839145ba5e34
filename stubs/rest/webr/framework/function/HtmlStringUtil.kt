// Stand-in for the YouTrack tracker's REST framework: HTML escaping.
package webr.framework.function

object HtmlStringUtil {
    @JvmStatic
    fun html(value: Any?): String = value?.toString().orEmpty()
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
