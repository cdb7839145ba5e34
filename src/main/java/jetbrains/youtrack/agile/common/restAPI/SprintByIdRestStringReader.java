/*
 * Turns a request string into a sprint entity for parameters registered under "sprintById": the
 * type converter resolves the string to an entity, the result is cast to Sprint, and a missing
 * result becomes a not-found error.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SprintByIdRestStringReader extends TransformerStringReader<Entity> {
  public SprintByIdRestStringReader() {
    super("sprintById");
  }

  public Entity fromString(String source) {
    Entity sprint = DnqUtils.<Entity>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "Sprint");
    // Any null result becomes a RESTNotFoundException whose message names the requested id.
    if (EntityOperations.equals(sprint, null)) {
      throw new RESTNotFoundException("There is no sprint with id " + source);
    }
    return sprint;
  }
}
