// Stand-in for the YouTrack tracker's REST framework: JSON bodies of gap resources (and of others, through Jackson).
package jetbrains.youtrack.gaprest.json

import jetbrains.youtrack.gaprest.filters.gapRequest
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import javax.annotation.Priority
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter

/**
 * Writes gap entities as JSON objects with `id`, `$type` and the fields the request's `fields` parameter names, and
 * reads request bodies into request-body entities (POJOs). Other values go through Jackson (JAXB annotations honoured).
 */
@Produces(MediaType.APPLICATION_JSON, "application/*+json", MediaType.WILDCARD)
@Consumes(MediaType.APPLICATION_JSON, "application/*+json", MediaType.WILDCARD)
@Priority(1)
class GapJsonProvider : MessageBodyWriter<Any>, MessageBodyReader<Any> {
    private fun json(mediaType: MediaType?) = mediaType == null || mediaType.isWildcardType || mediaType.subtype.endsWith("json")

    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
            if (mediaType == null || mediaType.isWildcardType) GapJson.isGapType(type, genericType) else json(mediaType)

    override fun writeTo(value: Any, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         headers: MultivaluedMap<String, Any>?, out: OutputStream) {
        GapJson.mapper.writeValue(out, GapJson.write(value, gapRequest?.fields))
    }

    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
            json(mediaType) && type != String::class.java && type != InputStream::class.java

    override fun readFrom(type: Class<Any>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                          headers: MultivaluedMap<String, String>?, input: InputStream): Any? =
            GapJson.read(GapJson.mapper.readTree(input), genericType ?: type)
}
