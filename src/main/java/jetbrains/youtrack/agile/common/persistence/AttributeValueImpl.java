/*
 * Persistent class for attribute value entities, each holding a "name" and owned by a parent
 * through the parent's "values" aggregation. The two-argument factory sets the name and links the
 * new entity to the given parent. The no-argument factory creates a bare entity. Both factories
 * create entities through the instance that run registers under the "AttributeValue" type.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttributeValueImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "AttributeValue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The name is set before the entity is linked, so it is already present when it joins the
   * parent's "values".
   */
  protected Entity _constructor(String name, Entity parent, String entityType) {
    Entity result = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(result, "name", name, String.class);
    AggregationAssociationSemantics.setManyToOne(parent, "values", "parent", result);
    return result;
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    return result;
  }

  public static Entity constructor(String name, Entity parent) {
    return ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, parent, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((AttributeValueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
