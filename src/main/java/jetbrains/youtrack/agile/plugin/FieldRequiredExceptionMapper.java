/*
 * Turns a FieldRequiredException raised during a REST request into a 412 Precondition Failed
 * response. The response body is a FieldRequiredErrorBean built from the exception, and the
 * exception is logged with its stack trace at error level whenever the body is built.
 */
package jetbrains.youtrack.agile.plugin;

import javax.ws.rs.core.Response;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldRequiredExceptionMapper extends BaseExceptionMapper<FieldRequiredException> {
  protected static Log log = LogFactory.getLog(FieldRequiredExceptionMapper.class);

  public FieldRequiredExceptionMapper() {
    super(FieldRequiredException.class);
  }

  @Override
  public Response.Status getStatus(FieldRequiredException t) {
    return Response.Status.PRECONDITION_FAILED;
  }

  @Override
  public Object getEntity(FieldRequiredException exception) {
    if (log.isErrorEnabled()) {
      log.error("FieldRequiredException while processing rest request", exception);
    }
    return new FieldRequiredErrorBean(exception);
  }
}
