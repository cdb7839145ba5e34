/*
 * Blocks turning a single-value custom field prototype into a multi-value one while an Agile board
 * still depends on it. assertCanConvert makes two checks in turn: first whether a board uses the
 * prototype as its state prototype (its columns), then whether a swimlane settings entity uses it
 * as its field. The first check that finds a board throws a LocalizedLogicException naming that
 * board, so the caller's conversion stops there. A prototype that passes both checks returns
 * normally.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.SingleToMultipleConverterCheckers;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;

public class AgileAwareSingleToMultipleConverterChecker implements SingleToMultipleConverterCheckers.AssertChecker {
  public AgileAwareSingleToMultipleConverterChecker() {
  }

  public void assertCanConvert(final Entity prototype) {
    // getFirst yields the first matching board or null, so when several boards use the prototype
    // only one of them is named in the error.
    Entity agile = QueryOperations.getFirst(QueryOperations.query(null, "Agile", new LinkEqual("statePrototype", prototype)));
    if (!(EntityOperations.equals(agile, null))) {
      throw new LocalizedLogicException(new LocalizationObject("SingleToMultiTypeConverter.Can_t_change_type_for_this_field_as_it_is_used_for_columns_in_Agile_board_{0}", new Object[]{PrimitiveAssociationSemantics.get(agile, "name", String.class, null)}));
    }
    // The used field comes from SwimlaneSettingsImpl.getUsedField rather than from a stored link,
    // so every SwimlaneSettings entity is loaded and filtered in memory instead of queried. The
    // first match is followed through its parent link to reach the owning board.
    agile = AssociationSemantics.getToOne(QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("SwimlaneSettings")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return EntityOperations.equals(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(it, "SwimlaneSettings")).getUsedField(it), prototype);
      }
    })), "parent");
    if (!(EntityOperations.equals(agile, null))) {
      // This message key differs from the one above so that the user learns whether columns or
      // swimlanes block the change.
      throw new LocalizedLogicException(new LocalizationObject("SingleToMultiTypeConverter.Can_t_change_type_for_this_field_as_it_is_used_for_swimlines_in_Agile_board_{0}", new Object[]{PrimitiveAssociationSemantics.get(agile, "name", String.class, null)}));
    }
  }
}
