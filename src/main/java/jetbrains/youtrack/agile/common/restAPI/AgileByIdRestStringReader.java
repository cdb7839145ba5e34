/*
 * Resolves a non-empty REST string to an Agile board entity, registered under the reader key
 * "agileById". A value shaped like an entity id is looked up directly in the persistent store by
 * its local number. Any other value is taken as a board name and matched only among boards that
 * pass the view check. Null or empty input yields null, and any other input that resolves to
 * nothing throws a not-found error.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.apache.commons.lang3.StringUtils;

public class AgileByIdRestStringReader extends TransformerStringReader<Entity> {
  public AgileByIdRestStringReader() {
    super("agileById");
  }

  @Override
  public Entity fromString(String value) {
    if (value == null || value.length() == 0) {
      return null;
    }
    Entity res;
    try {
      // a name such as "Release-2" is no id: only digits stand before the last hyphen of an id
      if (value.contains("-") && !(StringUtils.isNumeric(StringUtils.substringBeforeLast(value, "-")))) {
        throw new NumberFormatException(value);
      }
      // Only the digits after the last hyphen are used, so "3-15" and "15" both give local id 15.
      // Without a hyphen, lastIndexOf is -1 and the whole string is parsed. A non-numeric tail
      // such as "Sprint" throws into the name lookup.
      long localId = Long.parseLong(StringUtils.substring(value, value.lastIndexOf("-") + 1));
      // The type half of the id always comes from the store's "Agile" type, never from the digits
      // before the hyphen.
      int typeId = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Agile", false);
      PersistentEntityId id = new PersistentEntityId(typeId, localId);
      res = DnqUtils.fromPersistentId(id);
    } catch (NumberFormatException e) {
      // Several boards may share a name, and the first one that canViewAgileOnNewBoard accepts
      // wins.
      res = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(null, "Agile", new PropertyEqual("name", value))).<Entity>where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).canViewAgileOnNewBoard(it);
        }
      }));
    }
    if (EntityOperations.equals(res, null)) {
      throw new RESTNotFoundException("There is no agile with id " + value);
    }
    return res;
  }
}
