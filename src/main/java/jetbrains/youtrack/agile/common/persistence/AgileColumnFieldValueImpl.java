/*
 * Persistent-class implementation for AgileColumnFieldValue entities, the named values that belong
 * to an agile column. A new value is attached to its column through the column's fieldValues
 * aggregation, and the agile is reached through column and then agile; the custom field and the
 * projects are both read from that agile. Before flush it rejects the change if another value in
 * any column of the same agile has the same name. The static constructor methods look up the
 * instance registered by run() under the entity type and delegate to the protected _constructor
 * overloads.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldValueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileColumnFieldValueImpl extends FieldValueImpl {
  /**
   * Entity type name used both to register this instance and to look it up in the static
   * constructor methods.
   */
  private static String __ENTITY_TYPE__ = "AgileColumnFieldValue";

  public void run() {
    // Registers this object as the persistent class for the entity type, which the static
    // constructor methods depend on.
    DnqUtils.<AgileColumnFieldValueImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity column, final String name, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    // Makes the new value a child of column in the column's fieldValues aggregation, which is what
    // getAgile later walks back through.
    AggregationAssociationSemantics.setManyToOne(column, "fieldValues", "column", entity);
    return entity;
  }

  /**
   * Builds a value with no column and no name; AgileColumnImpl's no-argument constructor attaches
   * it to a column afterwards.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    Iterable<Entity> columnSettings = AssociationSemantics.<Entity>getToMany(((AgileColumnFieldValueImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(entity, "AgileColumnFieldValue")).getAgile(entity), "columnSettings");
    // Gathers the field values of every column of this value's agile, removes duplicates, then
    // keeps those whose name equals this value's name. For example, if column A holds "Open" and
    // column B is given another "Open", both values match.
    Iterable<Entity> columnsWithFieldValue = QueryOperations.<Entity>query(QueryOperations.distinct(Sequence.fromIterable(columnSettings).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return QueryOperations.query(AssociationSemantics.<Entity>getToMany(it, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true));
      }
    })), "AgileColumnFieldValue", new PropertyEqual("name", PrimitiveAssociationSemantics.get(entity, "name", String.class, null)));
    // Excluding the entity itself means a clash needs some other value with the same name; the
    // value alone leaves the result empty.
    boolean nameIsNotUnique = !(QueryOperations.isEmpty(Sequence.fromIterable(columnsWithFieldValue).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, entity));
      }
    })));

    if (nameIsNotUnique) {
      // For a removed entity the exception is built without the entity reference; otherwise the
      // entity is attached to it.
      if (EntityOperations.isRemoved(entity)) {
        throw new ConstraintsValidationException(new UserConstraintValidationException("Name should be unique for agile"));
      } else {
        throw new ConstraintsValidationException(new UserConstraintValidationException("Name should be unique for agile", (TransientEntity) entity));
      }
    }
  }

  public Entity getCustomField(Entity entity) {
    // The custom field is the agile's statePrototype, shared by every column value of that agile.
    return AssociationSemantics.<Entity>getToOne(((AgileColumnFieldValueImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(entity, "AgileColumnFieldValue")).getAgile(entity), "statePrototype");
  }

  public Entity getAgile(Entity entity) {
    return AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(entity, "column"), "agile");
  }

  protected Iterable<Entity> getProjects(Entity entity) {
    return AssociationSemantics.<Entity>getToMany(((AgileColumnFieldValueImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(entity, "AgileColumnFieldValue")).getAgile(entity), "projects");
  }

  public static Entity constructor(final Entity column, final String name) {
    // The null entity makes the lookup go by type name alone.
    return ((AgileColumnFieldValueImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance((Entity) null, __ENTITY_TYPE__))._constructor(column, name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((AgileColumnFieldValueImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance((Entity) null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
