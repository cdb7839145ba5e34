// Stand-in for the YouTrack tracker's REST framework: what a Jersey application registers to serve gap resources.
package jetbrains.youtrack.gaprest

import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper
import jetbrains.youtrack.gaprest.exception.GapExceptionMapper
import jetbrains.youtrack.gaprest.filters.GapRequestFilter
import jetbrains.youtrack.gaprest.json.GapJsonProvider

object GapRest {
    /** Provider classes: the per-request transaction filter, the JSON reader/writer, the exception mappers and the old
     *  REST's XML writer. Register also a TransformerParamConverterProvider with the old REST's TransformerStringReaders. */
    val providers: List<Class<*>> = listOf(
            GapRequestFilter::class.java,
            GapJsonProvider::class.java,
            GapExceptionMapper::class.java,
            RestExceptionMapper::class.java,
            jetbrains.mps.webr.rpc.rest.runtime.XmlBeanWriter::class.java
    )
}
