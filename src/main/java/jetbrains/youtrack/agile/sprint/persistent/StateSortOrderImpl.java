/*
 * Stores the manual card order for one swimlane and one board column (the state link) as a blob of
 * longs, read back through OrderedLongIterable. Records are created by the static constructor,
 * which sets the swimlane and column but no owner. They are attached to a sprint through its
 * sortOrders aggregation, and cloneTo builds a copy owned by another sprint.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class StateSortOrderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StateSortOrder";

  public void run() {
    DnqUtils.setPersistentClassInstance(StateSortOrderImpl.__ENTITY_TYPE__, this);
  }

  /**
   * Leaves the record unowned; callers such as cloneTo attach it to a sprint.
   */
  protected Entity _constructor(final long swimlaneId, @NotNull final Entity column, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "state", column);

    PrimitiveAssociationSemantics.set(entity, "swimlaneId", swimlaneId, Long.class);
    return entity;
  }

  public Iterable<Long> getSortOrder(final Entity entity) {
    return new OrderedLongIterable(PrimitiveAssociationSemantics.getBlob(entity, "order"));
  }

  /**
   * Copies the swimlane id, the column and the raw order blob into a new record owned by the given
   * sprint; the source record is not modified.
   */
  public void cloneTo(Entity sprint, final Entity entity) {
    Entity result = StateSortOrderImpl.constructor(PrimitiveAssociationSemantics.get(entity, "swimlaneId", Long.class, null), AssociationSemantics.getToOne(entity, "state"));
    AggregationAssociationSemantics.setManyToOne(sprint, "sortOrders", "sprint", result);
    PrimitiveAssociationSemantics.setBlob(result, "order", PrimitiveAssociationSemantics.getBlob(entity, "order"));
    AggregationAssociationSemantics.createOneToMany(sprint, "sortOrders", "sprint", result);
  }

  public static Entity constructor(final long swimlaneId, @NotNull final Entity column) {
    return ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(null, StateSortOrderImpl.__ENTITY_TYPE__))._constructor(swimlaneId, column, StateSortOrderImpl.__ENTITY_TYPE__);
  }
}
