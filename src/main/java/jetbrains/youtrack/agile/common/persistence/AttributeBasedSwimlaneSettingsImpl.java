/*
 * Persistent-class logic for attribute-based swimlane settings entities. Before a flush it checks
 * that an enabled setting names either a custom field or an allowed predefined field, and it
 * decides which custom field prototypes may be used. It also keeps the "values" child entities,
 * each holding a "name", in step with a given list of names. The static updateSettings hands a
 * callback to SwimlaneSettingsImpl.setUpValues, and that callback makes sure an agile's
 * "swimlaneSettings" child is of this type. run registers this object under the entity type name,
 * and the static constructor later looks it up by that name to create entities.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.PredefinedFieldService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

public class AttributeBasedSwimlaneSettingsImpl extends SwimlaneSettingsImpl {

  /**
   * Entity type name used both when registering this class in run and when creating entities in
   * constructor.
   */
  private static String __ENTITY_TYPE__ = "AttributeBasedSwimlaneSettings";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity result = super._constructor(entityType);
    return result;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity abs) {
    {
      super.executeBeforeFlushTrigger(abs);
      // Nothing is validated while the setting is disabled, so a disabled setting may be flushed
      // with no field at all.
      if ((PrimitiveAssociationSemantics.get(abs, "enabled", Boolean.class, null))) {
        // An enabled setting needs at least one field source: a non-empty
        // predefinedFieldPresentation or a linked "field" entity. Having neither fails the flush.
        if ((isEmpty(PrimitiveAssociationSemantics.get(abs, "predefinedFieldPresentation", String.class, null)) && EntityOperations.equals(AssociationSemantics.getToOne(abs, "field"), null))) {
          // For a removed entity the exception is built without the entity. Otherwise the entity
          // is passed along with the localized message.
          throw (EntityOperations.isRemoved(abs) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeBasedSwimlaneSettings.Field_should_be_selected", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeBasedSwimlaneSettings.Field_should_be_selected", new Object[0]), (TransientEntity) abs)));
        }
        if (PrimitiveAssociationSemantics.get(abs, "predefinedFieldPresentation", String.class, null) != null) {
          IField field = ((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).findPredefinedField(PrimitiveAssociationSemantics.get(abs, "predefinedFieldPresentation", String.class, null));
          // The predefined field must be the project field bean (compared by reference) or one of
          // the instant fields. Any other field fails with the invalid-type message.
          if (field != (IField) ServiceLocator.getBean("predefinedFieldProject") && !(Sequence.fromIterable(((PredefinedFieldService) ServiceLocator.getBean("predefinedFieldService")).getInstantFields()).contains(field))) {
            throw (EntityOperations.isRemoved(abs) ? new ConstraintsValidationException(new UserConstraintValidationException(((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(abs, "AttributeBasedSwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(abs))) : new ConstraintsValidationException(new UserConstraintValidationException(((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(abs, "AttributeBasedSwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(abs), (TransientEntity) abs)));
          }
        }
      }
    }
  }

  @Override
  public boolean isValidCustomFieldPrototype(final Entity proto, final Entity abs) {
    // When a predefined field presentation is set, a custom prototype is not allowed, so only a
    // null prototype counts as valid.
    if (PrimitiveAssociationSemantics.get(abs, "predefinedFieldPresentation", String.class, null) != null) {
      return EntityOperations.equals(proto, null);
    }
    // With no predefined field, a prototype is required.
    if (EntityOperations.equals(proto, null)) {
      return false;
    }
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "AbstractCustomFieldPrototype")).getType(proto);
    // The accepted types are any SingleBundleFieldType, or exactly the single-user, date or
    // date-time type beans, matched by reference identity.
    return (type instanceof SingleBundleFieldType || type == (UserFieldType) ServiceLocator.getBean("singleUserFieldType") || type == (CustomFieldType) ServiceLocator.getBean("dateFieldType") || type == (CustomFieldType) ServiceLocator.getBean("dateTimeFieldType"));
  }

  @Override
  public String getFilterSwimlanesQuery(final Entity abs) {
    return "";
  }

  @Override
  public String getCustomFieldTypeIsInvalidMessage(final Entity abs) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttributeBasedSwimlaneSettings.Field_should_have_enum_1_type", new Object[0]);
  }

  @Override
  public Entity getUsedField(final Entity abs) {
    return AssociationSemantics.getToOne(abs, "field");
  }

  @Override
  public void setUsedField(final Entity proto, final Entity abs) {
    DirectedAssociationSemantics.setToOne(abs, "field", proto);
  }

  @Override
  public boolean isSwimlane(final Entity issue, final Entity abs) {
    return false;
  }

  @Override
  public Iterable<String> getValues(final Entity abs) {
    // Maps each child value to its "name" and drops duplicate names, so two children named "A"
    // yield "A" once.
    return Sequence.fromIterable(AssociationSemantics.getToMany(abs, "values")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }).distinct();
  }

  @Override
  public String getDefaultCardType(final Entity abs) {
    return null;
  }

  @Override
  public void setDefaultCardType(final String type, final Entity abs) {
  }

  @Override
  public void setValues(Iterable<String> values, Entity abs) {
    // Copying into a HashSet collapses duplicates, so ["B","C","C"] becomes {"B","C"}.
    final Set<String> newValues = SetSequence.fromSetWithValues(new HashSet<String>(), values);
    // Each existing child whose name is not in the new set is deleted.
    for (Entity v : Sequence.fromIterable(AssociationSemantics.getToMany(abs, "values"))) {
      if (!(SetSequence.fromSet(newValues).contains(PrimitiveAssociationSemantics.get(v, "name", String.class, null)))) {
        EntityOperations.remove(v);
      }
    }
    // Subtracting the names of the current children leaves only names that have no child yet. For
    // existing {A,B} and input [B,C,C], A is removed and only C is created.
    Iterable<String> additionalValues = SetSequence.fromSet(newValues).subtract(Sequence.fromIterable(AssociationSemantics.getToMany(abs, "values")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }));
    for (String name : additionalValues) {
      // Each new name gets a child built by AttributeValueImpl.constructor, which is attached
      // under "values" with the "parent" back-link.
      AggregationAssociationSemantics.createOneToMany(abs, "values", "parent", AttributeValueImpl.constructor(name, abs));
    }
  }

  public static Entity constructor() {
    // Creates a new entity of this type through the instance that run registered.
    return ((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void updateSettings(final Entity agile, Entity prototype, Iterable<String> values) {
    SwimlaneSettingsImpl.setUpValues(agile, prototype, values, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Settings of any other kind are deleted and unlinked, so the check below then attaches a
        // fresh settings entity of this type.
        if (!(DnqUtils._instanceOf(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "AttributeBasedSwimlaneSettings"))) {
          EntityOperations.remove(AssociationSemantics.getToOne(agile, "swimlaneSettings"));
          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", null);
        }
        // Reached with an empty slot either when the agile had no settings or after the removal
        // above.
        if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) {
          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", AttributeBasedSwimlaneSettingsImpl.constructor());
        }
      }
    });
  }

  /**
   * Only null or zero length counts as empty. A string of spaces is not empty.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
