// Stand-in for the YouTrack tracker's REST framework: localized REST errors and their mapping to HTTP answers.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import kotlin.reflect.KProperty

private fun message(key: String, args: Array<out Any>) = localizer.localizedMsg(key, *args)

class LocalizedBadRequestException(key: String, vararg args: Any) : BadRequestException(message(key, args))

class LocalizedForbiddenException(key: String, vararg args: Any) : ForbiddenException(message(key, args))

class LocalizedNotFoundException(key: String, vararg args: Any) : NotFoundException(message(key, args))

fun throwPropertyRequiredException(property: KProperty<*>): Nothing =
        throw BadRequestException("Property ${property.name} is required")

/** Fails the request (400) unless this request-body entity provides [property]. */
fun <T : Entity> T.require(property: KProperty<*>) {
    if (!(this provides property)) throwPropertyRequiredException(property)
}

@JvmName("requireProperty")
fun <T : Entity> require(entity: T, property: KProperty<*>) = entity.require(property)

/** Answers a failed request with its status and `{"error": ..., "error_description": message}`. */
class GapExceptionMapper : ExceptionMapper<Throwable> {
    override fun toResponse(exception: Throwable): Response {
        val status = when (exception) {
            is WebApplicationException -> exception.response.status
            is IllegalArgumentException, is jetbrains.mps.webr.runtime.templateComponent.LogicException,
            is jetbrains.exodus.database.exceptions.ConstraintsValidationException,
            is UnsupportedOperationException, is jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException -> 400
            is jetbrains.exodus.entitystore.EntityRemovedInDatabaseException -> 404
            else -> 500
        }
        if (status == 500) mu.KotlinLogging.logger {}.error(exception) { "Request failed" }
        val reason = Response.Status.fromStatusCode(status)?.reasonPhrase ?: "Error"
        val body = mapOf("error" to reason, "error_description" to (exception.message ?: reason))
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(jetbrains.youtrack.gaprest.json.GapJson.mapper.writeValueAsString(body)).build()
    }
}
