// Stand-in for the YouTrack tracker's REST framework: an indenting text builder.
package webr.framework.textBuilder

class TBuilderContext(private val indenting: Boolean = true) {
    private val text = StringBuilder()
    private var indent = 0

    fun append(value: Any?) {
        text.append(value)
    }

    fun appendIndent() {
        if (indenting) text.append("  ".repeat(indent))
    }

    fun appendNewLine() {
        if (indenting) text.append('\n')
    }

    fun increaseIndent() {
        indent++
    }

    fun decreaseIndent() {
        indent--
    }

    override fun toString() = text.toString()
}
