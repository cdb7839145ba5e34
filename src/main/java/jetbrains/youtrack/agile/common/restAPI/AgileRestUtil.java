/*
 * Applies the parts of a REST agile-board description to a stored Agile entity, with one static
 * helper each for columns, time field, color coding, swimlanes and backlog. Each helper looks up
 * custom field prototypes by name and checks their type against type beans from the
 * ServiceLocator. It throws BadRequestException before writing its part when a name or type does
 * not fit. A null settings object leaves its part of the board unchanged, except in
 * processColorField, where null removes the color coding.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.rest.SavedSearch;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.FieldBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;

class AgileRestUtil {
  /**
   * Sets the column field when one is named. When the request lists any columns, the column set is
   * rebuilt from that list, while an empty or absent list keeps the existing columns.
   */
  static void processColumnSettings(ColumnSettings columnSettings, Entity agile) throws BadRequestException {
    if (columnSettings != null) {
      if (columnSettings.getField() != null) {
        final String name = columnSettings.getField().getName();
        Entity prototype = CustomFieldPrototypeImpl.findPrototype(name);
        ResponseUtil.assertExist("Project custom field", prototype, name, true);
        CustomFieldType cft = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
        // Comparison is by reference against the two bean instances, so only the single-enum and
        // state field types pass and every other type is rejected.
        if (cft != ServiceLocator.getBean("singleEnumFieldType") && cft != ServiceLocator.getBean("stateFieldType")) {
          throw new BadRequestException("Colums field should be bundle field.");
        }
        DirectedAssociationSemantics.<Entity>setToOne(agile, "statePrototype", prototype);
      }
      if (ListSequence.fromList(columnSettings.getColumn()).isNotEmpty()) {
        // Existing columns are cleared first, so the listed values replace the board's columns
        // rather than being added to them.
        AggregationAssociationSemantics.<Entity>clearOneToMany(agile, "columnSettings");
        List<String> valuesToUseInColumns = ListSequence.fromList(new ArrayList<String>());
        for (Column columnItem : ListSequence.fromList(columnSettings.getColumn())) {
          final String stateName = columnItem.getValue();
          ListSequence.fromList(valuesToUseInColumns).addElement(stateName);
          Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getOrCreateColumn(stateName, agile);
          // A WIP limit is touched only when min or max is given, and then both are written: {max
          // 5, min absent} stores max 5 and a null min.
          if (!(columnItem.getMax() == null && columnItem.getMin() == null)) {
            Entity limit = WIPLimitImpl.getOrCreateWipLimit(column);
            ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).setMax(columnItem.getMax(), limit);
            ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).setMin(columnItem.getMin(), limit);
          }
        }
      }
    }
  }

  /**
   * A null reference leaves the time field unchanged, while a reference without a name clears it.
   */
  static void processTimeField(CustomFieldPrototypeRef timePrototypeRef, Entity agile) throws BadRequestException {
    if (timePrototypeRef != null) {
      if (timePrototypeRef.getName() == null) {
        DirectedAssociationSemantics.<Entity>setToOne(agile, "timePrototype", null);
        return;
      }
      final Entity timePrototype = CustomFieldPrototypeImpl.findPrototype(timePrototypeRef.getName());
      // Only integer and period field types pass, and a prototype that cannot be found gets the
      // same message as one of the wrong type.
      if (EntityOperations.equals(timePrototype, null) || (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype) != ServiceLocator.getBean("integerFieldType") && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype) != ServiceLocator.getBean("periodFieldType"))) {
        throw new BadRequestException("Time field should be simple field");
      }
      DirectedAssociationSemantics.<Entity>setToOne(agile, "timePrototype", timePrototype);
    }
  }

  static void processColorField(AgileColorCoding agileColorCoding, String projectsColors, Entity agile) throws BadRequestException {
    if (agileColorCoding != null) {
      if (agileColorCoding instanceof ProjectBasedColorCoding) {
        // Any previous coding is replaced by a fresh project-based one that holds no field.
        AggregationAssociationSemantics.<Entity>setOneToOne(agile, "colorCoding", "agile", ProjectBasedColorCodingImpl.constructor());
      } else if (!(agileColorCoding instanceof FieldBasedColorCoding) || ((FieldBasedColorCoding) agileColorCoding).getField() == null) {
        // Any other subtype, or a field-based coding whose field is null, is rejected.
        throw new BadRequestException("Color field should be bundle field");
      } else {
        FieldBasedColorCoding fieldBasedColorCoding = (FieldBasedColorCoding) agileColorCoding;
        if (fieldBasedColorCoding.getField().getName() == null) {
          // A field reference with no name removes the color coding, the same as a null coding.
          AggregationAssociationSemantics.<Entity>setOneToOne(agile, "colorCoding", "agile", null);
        } else {
          Entity colorPrototype = CustomFieldPrototypeImpl.findPrototype(fieldBasedColorCoding.getField().getName());
          // Any BundleCustomFieldType qualifies here, unlike the column field check, which accepts
          // just two specific types.
          if (EntityOperations.equals(colorPrototype, null) || !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(colorPrototype, "AbstractCustomFieldPrototype")).getType(colorPrototype) instanceof BundleCustomFieldType)) {
            throw new BadRequestException("Color field should be bundle field");
          } else {
            AggregationAssociationSemantics.<Entity>setOneToOne(agile, "colorCoding", "agile", FieldBasedColorCodingImpl.constructor(colorPrototype));
          }
        }
      }
    } else {
      AggregationAssociationSemantics.<Entity>setOneToOne(agile, "colorCoding", "agile", null);
    }
    // Every path that does not throw reaches this line, so projectsColors is stored, even when
    // null, whatever coding was sent. The property name is used exactly as spelled.
    PrimitiveAssociationSemantics.set(agile, "projectsColorCofing", projectsColors, String.class);
  }

  /**
   * A null settings object leaves swimlanes unchanged. Otherwise a bundle field is required, and
   * every requested value must be one of that field's possible values for this board.
   */
  static void processSwimlaneSettings(SwimlaneSettings swimlaneSettings, Entity agile) throws BadRequestException {
    if (swimlaneSettings != null) {
      Entity prototype = null;
      List<String> values = ListSequence.fromList(new ArrayList<String>());
      if (swimlaneSettings.getField() != null) {
        String fieldName = swimlaneSettings.getField().getName();
        if (fieldName != null) {
          prototype = CustomFieldPrototypeImpl.findPrototype(fieldName);
          if (EntityOperations.equals(prototype, null) || !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof BundleCustomFieldType)) {
            throw new BadRequestException("Swimlane field should be enum field.");
          }
        }
      }
      // Both an absent field and a field without a name end here. The validation error is tied to
      // the agile entity only when that entity is not removed.
      if (EntityOperations.equals(prototype, null)) {
        throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException("Field should be defined")) : new ConstraintsValidationException(new UserConstraintValidationException("Field should be defined", (TransientEntity) agile)));
      }
      // Example: requested values [A, B] against possible values [A] leave [B], so the request
      // fails with "No sum value B".
      Iterable<String> badValues = ListSequence.fromList(swimlaneSettings.getValue()).subtract(Sequence.fromIterable(AgileExt.getPossibleValues(agile, prototype)));
      if (Sequence.fromIterable(badValues).isNotEmpty()) {
        throw new BadRequestException("No sum value " + Sequence.fromIterable(badValues).first());
      }
      values = ListSequence.fromList(swimlaneSettings.getValue()).toListSequence();
      // Settings of any other subtype pass validation but are not stored.
      if (swimlaneSettings instanceof IssueBasedSwimlaneSettings) {
        IssueBasedSwimlaneSettings issueBasedSwimlaneSettings = (IssueBasedSwimlaneSettings) swimlaneSettings;
        // The board's swimlaneSettings entity is fetched only after updateSettings has run, so the
        // default card type is set on the settings it just updated.
        IssueBasedSwimlaneSettingsImpl.updateSettings(agile, prototype, values);
        ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).setDefaultCardType(issueBasedSwimlaneSettings.getDefaultCardType(), AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings"));
      } else if (swimlaneSettings instanceof AttributeBasedSwimlaneSettings) {
        AttributeBasedSwimlaneSettingsImpl.updateSettings(agile, prototype, values);
      }
    }
  }

  static void processBacklog(SavedSearch backlog, Entity agile) throws BadRequestException {
    if (backlog != null) {
      // The backlog is looked up by name only among the saved queries returned for the current
      // user. When names repeat, the first match is used.
      Entity search = QueryOperations.getFirst(QueryOperations.<Entity>query(SavedQueryImpl.getSavedQueries(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), "SavedQuery", new PropertyEqual("name", backlog.getName())));
      if (EntityOperations.equals(search, null)) {
        throw new BadRequestException("There is no such saved search " + backlog.getName());
      }
      DirectedAssociationSemantics.<Entity>setToOne(agile, "backlog", search);
    }
  }
}
