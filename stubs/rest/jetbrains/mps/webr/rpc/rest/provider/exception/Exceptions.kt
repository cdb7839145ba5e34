// Stand-in for the YouTrack tracker's REST framework: its errors and their mapping to answers with an ErrorBean.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

open class RestException(val status: Response.Status, message: String?) : RuntimeException(message)

class BadRequestException(message: String?) : RestException(Response.Status.BAD_REQUEST, message)

class ForbiddenException(message: String?) : RestException(Response.Status.FORBIDDEN, message)

class RESTNotFoundException(message: String?) : RestException(Response.Status.NOT_FOUND, message)

/** Answers [E] with [getStatus] and the body [getEntity] (an [ErrorBean] by default). */
abstract class BaseExceptionMapper<E : Throwable>(val exceptionClass: Class<E>) : ExceptionMapper<E> {
    abstract fun getStatus(t: E): Response.Status

    open fun getEntity(exception: E): Any = ErrorBean(getStatus(exception).statusCode, exception.message)

    override fun toResponse(exception: E): Response = Response.status(getStatus(exception)).entity(getEntity(exception)).build()
}

class RestExceptionMapper : BaseExceptionMapper<RestException>(RestException::class.java) {
    override fun getStatus(t: RestException): Response.Status = t.status
}
