// Stand-in for the YouTrack tracker's REST framework: resources, providers and @Transformer parameters.
package jetbrains.mps.webr.rpc.rest.runtime

import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider

/** Marks the old REST resources. */
interface Resource

/** Marks the old REST providers. */
interface Provider

/** Converts a path or query parameter by the [TransformerStringReader] of this name. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val value: String)

/** Makes a parameter value from its text; registered under [name] for @Transformer(name). */
abstract class TransformerStringReader<T>(val name: String) {
    abstract fun fromString(value: String): T
}

/** Applies @Transformer readers to resource parameters (register one with the readers of the application). */
class TransformerParamConverterProvider(vararg readers: TransformerStringReader<*>) : ParamConverterProvider {
    private val readers = readers.associateBy { it.name }

    override fun <T : Any?> getConverter(rawType: Class<T>, genericType: java.lang.reflect.Type?, annotations: Array<out Annotation>): ParamConverter<T>? {
        val name = annotations.filterIsInstance<Transformer>().firstOrNull()?.value ?: return null
        val reader = readers[name] ?: throw IllegalStateException("No transformer $name")
        return object : ParamConverter<T> {
            @Suppress("UNCHECKED_CAST")
            override fun fromString(value: String): T = reader.fromString(value) as T
            override fun toString(value: T): String = value.toString()
        }
    }
}
