/*
 * Persistent swimlane settings built from the values of one bundle-typed custom field linked as
 * "field", with the chosen values kept in a single string attribute "values". The validation hook
 * accepts only a non-null prototype with a bundle type. isSwimlane compares the names of an
 * issue's field values with the stored values, and getFilterSwimlanesQuery turns the same values
 * into a query text that excludes each of them. updateSettings ensures the board's swimlane
 * settings are issue based, running inside SwimlaneSettingsImpl.setUpValues.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBasedSwimlaneSettingsImpl extends SwimlaneSettingsImpl {

  private static String __ENTITY_TYPE__ = "IssueBasedSwimlaneSettings";

  public IssueBasedSwimlaneSettingsImpl() {
    super();

  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The given prototype becomes the "field" link right after base construction.
   */
  protected Entity _constructor(Entity prototype, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "field", prototype);
    return entity;
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);

    return entity;
  }

  /**
   * Returns false for a null cfp; otherwise true only when the registered prototype class reports
   * a BundleCustomFieldType.
   */
  public boolean isValidCustomFieldPrototype(Entity cfp, Entity entity) {
    return !EntityOperations.equals(cfp, null) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfp, "AbstractCustomFieldPrototype")).getType(cfp) instanceof BundleCustomFieldType;
  }

  public String getCustomFieldTypeIsInvalidMessage(Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueBasedSwimlaneSettings.Field_should_have_enum_1_or_enum_type", new Object[]{});
  }

  public Entity getUsedField(Entity entity) {
    return AssociationSemantics.getToOne(entity, "field");
  }

  public void setUsedField(Entity field, Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "field", field);
  }

  /**
   * Reads the issue's values for the linked field, maps each to its "name" attribute, and tests
   * for overlap with the stored values. For example, issue values named Bug and Task against
   * stored values [Bug] give true, and against [Feature] give false.
   */
  public boolean isSwimlane(Entity issue, Entity entity) {
    Iterable<String> seq = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(entity, "field"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "Field"), "name", String.class, null);
      }
    });
    return Sequence.fromIterable(seq).intersect(Sequence.fromIterable(((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity))).isNotEmpty();
  }

  /**
   * All values share one string attribute; toValuesSequence here and toValuesString in setValues
   * must stay a matching pair.
   */
  public Iterable<String> getValues(Entity entity) {
    return AgileImpl.toValuesSequence(PrimitiveAssociationSemantics.get(entity, "values", String.class, null));
  }

  public String getDefaultCardType(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "defaultCardType", String.class, null);
  }

  public void setDefaultCardType(String defaultCardType, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "defaultCardType", defaultCardType, String.class);
  }

  public void setValues(Iterable<String> values, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "values", AgileImpl.toValuesString(values), String.class);
  }

  /**
   * Returns an empty string when swimlanes are disabled, no field is linked, or no values are
   * stored. Otherwise it writes the field's name presentation, a colon, then each value as
   * -{presentation} joined by a comma and space. For field Type with values Bug and Task whose
   * presentations match the raw text, the result is "Type: -{Bug}, -{Task}".
   */
  @Override
  public String getFilterSwimlanesQuery(final Entity entity) {
    if (!(PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null))) {
      return "";
    }

    Iterable<String> values = ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "IssueBasedSwimlaneSettings")).getValues(entity);
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "field"), null) || Sequence.fromIterable(values).isEmpty()) {
      return "";
    }

    StringBuilder builder = new StringBuilder(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "field"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "field")));
    builder.append(": ");
    builder.append(IterableUtils.join(Sequence.fromIterable(values).select(new ISelector<String, String>() {
      public String select(String value) {
        // Each value's presentation is resolved against the settings' parent board and the linked
        // field.
        return "-{" + AgileExt.getValuePresentation(AssociationSemantics.getToOne(entity, "parent"), AssociationSemantics.getToOne(entity, "field"), value) + "}";
      }
    }), ", "));
    return builder.toString();
  }

  public static Entity constructor(Entity prototype) {
    return ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(prototype, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static void updateSettings(final Entity agile, final Entity prototype, Iterable<String> values) {
    SwimlaneSettingsImpl.setUpValues(agile, prototype, values, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Settings of any other kind are removed and the board's link cleared, so the next check
        // sees no settings.
        if (!(DnqUtils._instanceOf(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "IssueBasedSwimlaneSettings"))) {
          EntityOperations.remove(AssociationSemantics.getToOne(agile, "swimlaneSettings"));

          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", null);
        }
        // New issue-based settings linked to the prototype are attached only when none remain.
        // Existing issue-based settings are left in place by this callback.
        if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) {
          AggregationAssociationSemantics.setOneToOne(agile, "swimlaneSettings", "parent", IssueBasedSwimlaneSettingsImpl.constructor(prototype));
        }
      }
    });


  }
}
