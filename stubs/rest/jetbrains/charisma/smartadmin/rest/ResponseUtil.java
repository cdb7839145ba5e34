// Stand-in for the YouTrack tracker's REST framework: checks of request data.
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;

public class ResponseUtil {
  /** Fails the request when the entity a request names is missing: 400 if the request is wrong ({@code badRequest}), else 404. */
  public static void assertExist(String what, Entity entity, String name, boolean badRequest) {
    if (entity != null) return;
    String message = what + " [" + name + "] doesn't exist";
    if (badRequest) throw new BadRequestException(message);
    throw new RESTNotFoundException(message);
  }
}
