/*
 * Persistent-class implementation for AgileColumn, a board column that owns an ordered list of
 * AgileColumnFieldValue children. The column's name is the name of its first value in element
 * order, and setName renames that same value. Issue lookups walk the values in that order and ask
 * each one for its value for the issue. At flush, a column whose fieldValues changed and are now
 * empty removes itself, while the collapsed state of a column is kept per user in the
 * agileUserProfileService instead of on the column.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.FieldValueImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.plugin.AgileUserProfileMPSBridge;

public class AgileColumnImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileColumn";

  public void run() {
    DnqUtils.<AgileColumnImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity agile, final String name, String _entityType_) {
    // The column is created and attached to the agile's columnSettings before its first value is
    // built, because the value's constructor attaches it to this column entity.
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(agile, "columnSettings", "agile", entity);
    AgileColumnFieldValueImpl.constructor(entity, name);
    return entity;
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Even the no-argument form gives the column one unnamed value, so getName and setName have a
    // first value to work on.
    final Entity value = AgileColumnFieldValueImpl.constructor();
    AggregationAssociationSemantics.setManyToOne(entity, "fieldValues", "column", value);
    return entity;
  }

  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Both conditions are needed: an empty column whose fieldValues were not changed in this
    // session is kept.
    if (EntityOperations.hasChanges((TransientEntity) entity, "fieldValues") && QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"))) {
      EntityOperations.remove(entity);
    }
  }

  /**
   * Returns the first non-null result in element order, or null when no value yields one for the
   * issue.
   */
  public Entity getFieldValue(final Entity issue, Entity entity) {
    for (Entity value : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true)))) {
      Entity valueForIssue = ((FieldValueImpl) DnqUtils.getPersistentClassInstance(value, "FieldValue")).getValueForIssue(issue, value);
      if (!EntityOperations.equals(valueForIssue, null)) {
        return valueForIssue;
      }
    }
    return null;
  }

  /**
   * Same ordered walk as getFieldValue, but keeps every non-null result; the list is empty when
   * nothing matches.
   */
  public List<Entity> getFieldValues(final Entity issue, Entity entity) {
    return Sequence.fromIterable(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true))).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return ((FieldValueImpl) DnqUtils.getPersistentClassInstance(it, "FieldValue")).getValueForIssue(issue, it);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    }).toListSequence();
  }

  public String getMyColor(Entity entity) {
    // The stored colorIndex is mapped to a CSS class name through IndexedPallete.
    return IndexedPallete.getCssClassByIndex(PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, null));
  }

  public boolean getCollapsed(Entity user, Entity entity) {
    // With no user the column reads as not collapsed, and setCollapsed does nothing.
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    return ((AgileUserProfileMPSBridge) ServiceLocator.getBean("agileUserProfileService")).isCollapsed(entity, user);
  }

  public void setCollapsed(Entity user, boolean collapsed, Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return;
    }
    ((AgileUserProfileMPSBridge) ServiceLocator.getBean("agileUserProfileService")).setCollapsed(entity, user, collapsed);
    // Flushes the current session right after the profile update so the change is written at once.
    DnqUtils.getCurrentTransientSession().flush();
  }

  public String getName(Entity entity) {
    // The name comes from the first value by element order, the same value setName changes.
    return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true))), "name", String.class, null);
  }

  public void setName(String name, Entity entity) {
    // Only the first value is renamed and the others keep their names; that value's before-flush
    // check then enforces the agile-wide uniqueness of the new name.
    PrimitiveAssociationSemantics.set(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true))), "name", name, String.class);
  }

  public Iterable<String> getFieldValueNames(Entity entity) {
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.<Entity>getToMany(entity, "fieldValues"), "AgileColumnFieldValue", new SortByProperty(null, "_int_element_order_AgileColumn_fieldValues", true))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    });
  }

  /**
   * Package-private, so only code in this package can create a column bound to an agile and named.
   */
  static Entity constructor(final Entity agile, final String name) {
    return ((AgileColumnImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance((Entity) null, __ENTITY_TYPE__))._constructor(agile, name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((AgileColumnImpl) DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance((Entity) null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
