/*
 * Holds persistence behaviour for swimlane settings entities. The shared handler object is
 * registered under the entity type by run(), and each method takes the entity it works on as its
 * trailing argument. Calls go through the object that DnqUtils.getPersistentClassInstance returns
 * for that entity. Many accessors here only reject a null entity and then throw
 * UnsupportedOperationException, so their real behaviour has to come from elsewhere. The
 * before-flush trigger trims the stored values to those the parent allows for the used field, and
 * rejects an invalid field. Unused-value lookups go from a project to the custom field built on
 * the used field, then to its bundle, then to the bundle names not yet chosen as swimlane values.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.DetalizationLevel;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

public class SwimlaneSettingsImpl extends BasePersistentClassImpl {
  /**
   * Entity type name used to register the handler in run() and to build new entities in
   * constructor().
   */
  private static String __ENTITY_TYPE__ = "SwimlaneSettings";

  /**
   * Must run before the static constructor(), because that method looks the handler up by type
   * with a null entity.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    // New settings start enabled, so the flush checks below apply from the first flush.
    PrimitiveAssociationSemantics.set(entity, "enabled", true, Boolean.class);

    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity _this_entity) {
    super.executeBeforeFlushTrigger(_this_entity);
    // Disabled settings skip both the trimming and the field check.
    if (PrimitiveAssociationSemantics.get(_this_entity, "enabled", Boolean.class, null)) {
      Entity usedField = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getUsedField(_this_entity);
      if (!EntityOperations.equals(usedField, null)) {
        // Example: values {A, B, C} and possible values {A, C} give a non-empty difference {B}, so
        // the values are rewritten to the intersection {A, C}. When every value is still allowed,
        // nothing is written.
        if (Sequence.fromIterable((((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getValues(_this_entity))).subtract(Sequence.fromIterable((AgileExt.getPossibleValues(AssociationSemantics.getToOne(_this_entity, "parent"), usedField)))).isNotEmpty()) {
          ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).setValues((Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getValues(_this_entity)).intersect(Sequence.fromIterable(AgileExt.getPossibleValues(AssociationSemantics.getToOne(_this_entity, "parent"), usedField)))), _this_entity);
        }

        // The field check runs after trimming, and only when a used field is set; a failed check
        // aborts the flush.
        if (!(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).isValidCustomFieldPrototype(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getUsedField(_this_entity), _this_entity))) {
          // A removed entity gets an exception without the entity attached; a live one passes
          // itself as a TransientEntity so the error is tied to it.
          throw ((EntityOperations.isRemoved(_this_entity) ?
            new ConstraintsValidationException(new UserConstraintValidationException(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(_this_entity))) :
            new ConstraintsValidationException(new UserConstraintValidationException(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getCustomFieldTypeIsInvalidMessage(_this_entity), (TransientEntity) _this_entity))
          ));
        }
      }
    }
  }

  /**
   * This and the accessors below reject a null entity and otherwise throw. The flush trigger,
   * getProjectField and the value lookups all call them, so they fail unless the handler for the
   * entity supplies them.
   */
  public Entity getUsedField(Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void setUsedField(Entity value, Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getFilterSwimlanesQuery(Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isSwimlane(Entity entity, Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Holds the chosen swimlane value names. The trigger trims this list, and
   * getUnusedValuesForProject subtracts it from the bundle names.
   */
  public Iterable<String> getValues(Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void setValues(Iterable<String> value, Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getDefaultCardType(Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void setDefaultCardType(String value, Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Supplies the text of the validation error raised in executeBeforeFlushTrigger.
   */
  public String getCustomFieldTypeIsInvalidMessage(Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Called by the trigger with the current used field.
   */
  public boolean isValidCustomFieldPrototype(Entity cfPrototype, Entity _this_entity) {
    if (EntityOperations.equals(_this_entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Resolves the issue's project and delegates, so an issue from a project without the field
   * yields null.
   */
  public Object getUnusedValueForIssue(Entity issue, Entity _this_entity) {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getUnusedValueForProject(AssociationSemantics.getToOne(issue, "project"), _this_entity);
  }

  /**
   * Returns null in three cases: the project has no field for the used prototype, the field may be
   * empty, or the field has no bundle. Otherwise it returns a bundle element found by name.
   */
  public Object getUnusedValueForProject(Entity project, Entity _this_entity) {
    final Entity field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getProjectField(project, _this_entity);
    if (EntityOperations.equals(field, null)) {
      // no such field in the current project 
      return null;
    }
    if (PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null)) {
      // no value is required for the field 
      return null;
    }
    final Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
    if (EntityOperations.equals(bundle, null)) {
      // it is impossible to find out a default value 
      return null;
    }
    final Iterable<Object> defaultValues = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field);
    Iterable<String> valuePresentations = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getUnusedValuesForProject(project, _this_entity);
    // A default value is preferred only when it is also unused. Example: unused {Low, High} and
    // rendered defaults {High} give "High". If every default is already a swimlane, the code falls
    // through to the first unused name.
    if ((Sequence.fromIterable(defaultValues).isNotEmpty())) {
      final FieldValueRenderer valueRenderer = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field);
      Iterable<String> defaultValueNames = Sequence.fromIterable(defaultValues).select(new ISelector<Object, String>() {
        public String select(Object dv) {
          // Defaults are rendered without localization so they can match the plain bundle names.
          return valueRenderer.getPresentation(dv, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION);
        }
      });
      String defaultValue = Sequence.fromIterable(valuePresentations).intersect(Sequence.fromIterable(defaultValueNames)).first();
      if (defaultValue != null) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).findElementByName(defaultValue, bundle);
      }
    }
    // Falls back to the first unused name in bundle order, or null when every bundle value is
    // already a swimlane.
    String valueName = Sequence.fromIterable(valuePresentations).first();
    if (valueName == null) {
      return null;
    }
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).findElementByName(valueName, bundle);
  }

  /**
   * Returns an empty sequence when the project lacks the field or the field lacks a bundle.
   */
  protected Iterable<String> getUnusedValuesForProject(Entity project, Entity _this_entity) {
    Entity field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getProjectField(project, _this_entity);
    if (EntityOperations.equals(field, null)) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field);
    if (EntityOperations.equals(bundle, null)) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    Iterable<String> bundleValueNames;
    // For user bundles, the names are the logins of non-banned users with duplicates removed; a
    // user without a login is listed as "<no user>".
    if (DnqUtils._instanceOf(bundle, "UsersBundle")) {
      bundleValueNames = Sequence.fromIterable((((UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(bundle, "UsersBundle"), "UsersBundle")).getUsers(DnqUtils.cast(bundle, "UsersBundle")))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it));
        }
      }).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
        }
      }).distinct();
    } else {
      bundleValueNames = ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getValuePresentations(bundle);
    }
    // Example: bundle names {Open, Fixed, Closed} minus values {Fixed} give {Open, Closed}.
    return Sequence.fromIterable(bundleValueNames).subtract(Sequence.fromIterable(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getValues(_this_entity)));
  }

  protected Entity getProjectFieldForIssue(Entity issue, Entity _this_entity) {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getProjectField(AssociationSemantics.getToOne(issue, "project"), _this_entity);
  }

  /**
   * Finds the first custom field among the project's fields whose prototype is the used field, or
   * null if none is attached.
   */
  public Entity getProjectField(Entity project, Entity _this_entity) {
    Entity field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(_this_entity, "SwimlaneSettings")).getUsedField(_this_entity);
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", field)));
  }

  public Entity getAttributeValueById(long swimlaneId, Entity _this_entity) {
    // Looks up the numeric type id of AttributeValue in the current session, so swimlaneId is read
    // as a local id within that type.
    int typeId = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId(DnqUtils.getCurrentPersistentSession(), "AttributeValue", false);
    return DnqUtils.cast(DnqUtils.fromPersistentId(new PersistentEntityId(typeId, swimlaneId)), "AttributeValue");
  }

  /**
   * Depends on run() having registered the handler first.
   */
  public static Entity constructor() {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The callback may change which settings entity the agile holds, so the field is captured
   * beforehand and the settings are read again afterwards.
   */
  public static void setUpValues(Entity agile, Entity field, Iterable<String> setValues, _FunctionTypes._void_P0_E0 updateSwimlaneSettings) {

    // keep the currently used field if none is given, since the update may replace the settings
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) && EntityOperations.equals(field, null)) {
      field = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(agile, "swimlaneSettings"));
    }

    updateSwimlaneSettings.invoke();
    // Read again after the callback, so the writes below go to whatever settings entity the agile
    // holds now.
    Entity swimlaneSettings = AssociationSemantics.getToOne(agile, "swimlaneSettings");
    // With no field given and no earlier settings, the used field is left as the callback set it;
    // the values are written in every case.
    if (!(EntityOperations.equals(field, null))) {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).setUsedField(field, swimlaneSettings);
    }
    ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).setValues(setValues, swimlaneSettings);
  }
}
