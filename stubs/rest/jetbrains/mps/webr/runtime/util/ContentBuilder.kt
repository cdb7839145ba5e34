// Stand-in for the YouTrack tracker's REST framework: builds text (HTML) through a TBuilderContext.
package jetbrains.mps.webr.runtime.util

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import webr.framework.textBuilder.TBuilderContext

object ContentBuilder {
    /** The text [build] makes; without [indent], indents and line breaks are left out. */
    @JvmStatic
    fun toString(build: _FunctionTypes._void_P1_E0<TBuilderContext>, indent: Boolean): String =
            TBuilderContext(indent).also { build.invoke(it) }.toString()
}
