/*
 * Holds the persistence logic for the "Agile" board entity: default values on creation, checks run
 * before each flush, a status report, column lookup and ordering, and view and update permission
 * checks, plus static helpers for field types and value lists. Board data is read and written
 * through DNQ association semantics, and services such as the localizer, security and current-user
 * provider come from ServiceLocator. getStatus collects errors and warnings into an AgileStatus,
 * which isInvalid reduces to one flag. getOrCreateColumn places each new column through
 * setColumnOrdinal, which in turn renumbers the list from getSortedColumns. The before-flush
 * trigger trims and checks the name and uses the static isSupported/isEstimation predicates to
 * guard which custom fields a board may reference.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintLogic;
import jetbrains.youtrack.agile.sprint.persistent.SprintLogicProvider;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.Nullable;

/**
 * Instance methods take the board entity as an explicit argument, so the same registered instance
 * serves every Agile entity.
 */
public class AgileImpl extends BasePersistentClassImpl {
  /**
   * Entity type key used by run() to register this instance and by constructor() to find it again
   * through DnqUtils.
   */
  private static String __ENTITY_TYPE__ = "Agile";

  /**
   * Separator for the value strings handled by toValuesSequence and toValuesString; it is the same
   * character the flush trigger forbids in board names.
   */
  public static final String SEPARATOR = "/";
  /**
   * Default column card limit, exposed as a constant; the flush trigger itself only rejects
   * negative maxTasksPerColumn values.
   */
  public static final int DEFAULT_MAX_TASKS_PER_COLUMN = 30;
  /**
   * Default swimlane limit, exposed as a constant; the flush trigger itself only rejects negative
   * maxSwimlines values.
   */
  public static final int DEFAULT_MAX_SWIMLINES = 10;

  /**
   * Registers this object as the persistent class for "Agile", so the
   * getPersistentClassInstance(agile, "Agile") calls used throughout this class resolve back to
   * it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets the creator to the user current at construction time, marks the board explicit and leaves
   * sprints enabled. Because isExplicit starts true, the flush trigger will reject a
   * sprintSyncField until setSyncField clears that flag.
   */
  @Override
  protected Entity _constructor(final String entityType) {
    Entity e = super._constructor(entityType);

    DirectedAssociationSemantics.setToOne(e, "creator", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    PrimitiveAssociationSemantics.set(e, "isExplicit", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(e, "disableSprints", Boolean.valueOf(false), Boolean.class);

    return e;
  }

  /**
   * Checks run in a fixed order and the first failure throws, so at most one validation message is
   * reported per flush; the only side effects are trimming the name, dropping columns when no
   * column field is set, and resetting hideSubtasksOfCards.
   */
  @Override
  public void executeBeforeFlushTrigger(final Entity agile) {
    super.executeBeforeFlushTrigger(agile);

    // The name is trimmed before the emptiness test, so a null name or one made only of spaces
    // such as "   " fails here.
    if (isEmptyString(trimValue(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)))) {
      // Every throw in this trigger picks between two forms: when the board is already removed the
      // exception carries no entity, otherwise the board is attached as a TransientEntity.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_is_required", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_is_required", new Object[]{}), (TransientEntity) agile)));
    }
    // Writes the trimmed name back so the stored value and all later checks see it without
    // surrounding whitespace.
    PrimitiveAssociationSemantics.set(agile, "name", trimValue(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)), String.class);
    // This is an if/else-if chain, so the guest check and the column cleanup below only run when
    // the name has no slash.
    if ((PrimitiveAssociationSemantics.get(agile, "name", String.class, null)).contains("/")) {
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_cannot_contain_the_slash_symbol", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_cannot_contain_the_slash_symbol", new Object[]{}), (TransientEntity) agile)));
    } else if (EntityOperations.isNew(agile) && ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "creator"), "User")).isGuest(AssociationSemantics.getToOne(agile, "creator"))) {
      // Only a newly created board is refused when its creator is a guest; existing boards owned
      // by a guest pass this check.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Guest_can_t_create_agile_board", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Guest_can_t_create_agile_board", new Object[]{}), (TransientEntity) agile)));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "statePrototype"), null)) {
      // Without a field that identifies columns, any stored column settings are deleted, since
      // they cannot map to field values.
      Sequence.fromIterable(AssociationSemantics.getToMany(agile, "columnSettings")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity column) {
          EntityOperations.remove(column);
        }
      });
    }

    // Explicit boards always have hideSubtasksOfCards forced to false on each flush, whatever was
    // set before.
    if (PrimitiveAssociationSemantics.get(agile, "isExplicit", Boolean.class, null)) {
      PrimitiveAssociationSemantics.set(agile, "hideSubtasksOfCards", Boolean.valueOf(false), Boolean.class);
    }

    // Second chain of checks; an explicit board must not also have a sprint synchronization field.
    if ((PrimitiveAssociationSemantics.get(agile, "isExplicit", Boolean.class, null)) && !(EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null))) {
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Can_t_have_both_default_sprint_and_sprint_synchrinization_field", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Can_t_have_both_default_sprint_and_sprint_synchrinization_field", new Object[]{}), (TransientEntity) agile)));
    } else if ((PrimitiveAssociationSemantics.get(agile, "disableSprints", Boolean.class, null)) && (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null)) || !(EntityOperations.equals(AssociationSemantics.getToOne(agile, "defaultSprint"), null)))) {
      // When sprints are disabled, neither a sync field nor a default sprint may be set.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Board_can_t_have_sprints", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Board_can_t_have_sprints", new Object[]{}), (TransientEntity) agile)));
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "statePrototype"), null)) && !(isSupportedColumnsField(AssociationSemantics.getToOne(agile, "statePrototype")))) {
      // The column field must have a SingleBundleFieldType; the message is given the field's
      // display name.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_columns_field_type_detected", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "statePrototype"))})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_columns_field_type_detected", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "statePrototype"))}), (TransientEntity) agile)));
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "timePrototype"), null)) && !(isEstimationField(AssociationSemantics.getToOne(agile, "timePrototype")))) {
      // An estimation field, when set, must be an integer, float or period field as tested by
      // isEstimationField.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_estimation_field_type_detected_{0}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "timePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "timePrototype"))})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_estimation_field_type_detected_{0}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "timePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "timePrototype"))}), (TransientEntity) agile)));
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null)) && !(isSupportedSprintSyncField(AssociationSemantics.getToOne(agile, "sprintSyncField")))) {
      // A sync field, when set, must have a BundleCustomFieldType.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_sprint_synchronization_field_detected_{0}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "sprintSyncField"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "sprintSyncField"))})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_sprint_synchronization_field_detected_{0}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "sprintSyncField"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "sprintSyncField"))}), (TransientEntity) agile)));
    } else if ((PrimitiveAssociationSemantics.get(agile, "maxSwimlines", Integer.class, null)).intValue() < 0) {
      // Both limit properties are unboxed with intValue, so only negative values are rejected and
      // zero passes.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_swimlanes_can_not_be_smaller_then_1", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_swimlanes_can_not_be_smaller_then_1", new Object[]{}), (TransientEntity) agile)));
    } else if ((PrimitiveAssociationSemantics.get(agile, "maxTasksPerColumn", Integer.class, null)).intValue() < 0) {
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_tasks_per_column_can_not_be_smaller_then_1", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_tasks_per_column_can_not_be_smaller_then_1", new Object[]{}), (TransientEntity) agile)));
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "defaultSprint"), null)) && !(QueryOperations.contains(AssociationSemantics.getToMany(agile, "sprints"), AssociationSemantics.getToOne(agile, "defaultSprint")))) {
      // A default sprint must be one of this board's own sprints.
      throw (EntityOperations.isRemoved(agile) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Default_sprint_must_belong_to_this_agile", new Object[]{})))
        : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Default_sprint_must_belong_to_this_agile", new Object[]{}), (TransientEntity) agile)));
    }
  }

  /**
   * Sprint behaviour is looked up from the sprintLogicProvider bean for each call rather than held
   * in a field.
   */
  public SprintLogic getSprintLogic(Entity agile) {
    return ((SprintLogicProvider) ServiceLocator.getBean("sprintLogicProvider")).getSprintLogic(agile);
  }

  /**
   * True exactly when getStatus reports the board as not valid, so it does the full status
   * computation each time.
   */
  public boolean isInvalid(final Entity agile) {
    return !(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getStatus(agile).isValid());
  }

  /**
   * Collects all problems rather than stopping at the first: each error adds a message and clears
   * isValid, while warnings add a message without affecting validity.
   */
  public AgileStatus getStatus(final Entity agile) {
    boolean isValid = true;
    List<String> warnings = ListSequence.fromList(new ArrayList<String>());
    List<String> errors = ListSequence.fromList(new ArrayList<String>());
    // A pending user-action job short-circuits every other check: the status is returned as
    // invalid with true as its second argument, unlike the normal return at the end, which passes
    // false.
    if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(agile)) {
      errors.add(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.There_is_a_job_running_for_this_agile", new Object[]{}));
      return new AgileStatus(false, true, warnings, errors);
    }
    // The project list is read once and reused by the later checks and by the anonymous filters
    // below.
    final Iterable<Entity> agileProjects = AssociationSemantics.getToMany(agile, "projects");
    if (QueryOperations.isEmpty(agileProjects)) {
      isValid = false;
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Board_has_no_projects", new Object[]{}));
    }
    // Any archived project among the board's projects makes the board invalid.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(agileProjects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity project) {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isArchived(project);
      }
    })))) {
      isValid = false;
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Some_of_projects_are_archived", new Object[]{}));
    }
    // Only a warning: a project counts as inaccessible when the creator has neither READ access to
    // it nor the READ_ISSUE permission in it.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(agileProjects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity project) {
        return !(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.READ, AssociationSemantics.getToOne(agile, "creator"), project)) && !(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "creator"), "User")).hasPermission(Permission.READ_ISSUE, project, AssociationSemantics.getToOne(agile, "creator")));
      }
    })))) {
      warnings.add(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Some_of_board_s_projects_are_not_accessible_to_board_owner", new Object[]{}));
    }
    // A board with no sprints at all is invalid.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(agile, "sprints"))) {
      isValid = false;
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Board_has_no_sprints", new Object[]{}));
    }
    // Without a column field the column checks below are skipped, since they all depend on it.
    if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "statePrototype"), null)) {
      isValid = false;
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Field_to_identify_columns_is_not_selected", new Object[]{}));
    } else {
      // Maps the column field's per-project instances to their projects, keeping only projects
      // that belong to this board.
      Iterable<Entity> projectsWithStatePrototype = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(agile, "statePrototype"), "instances")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity projectCF) {
          return QueryOperations.contains(agileProjects, AssociationSemantics.getToOne(projectCF, "project"));
        }
      }).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity projectCF) {
          return AssociationSemantics.getToOne(projectCF, "project");
        }
      });
      // Board projects left after removing those that carry the column field are the ones the
      // field is missing from.
      final Iterable<Entity> projectsWithoutStateField = QueryOperations.exclude(agileProjects, projectsWithStatePrototype);
      if (!(QueryOperations.isEmpty(projectsWithoutStateField))) {
        isValid = false;
        // Both names are quoted for the message; for a field shown as State missing from projects
        // A and B the arguments become "State" and "A", "B" joined with a quoted comma separator.
        String field = '\"' + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "statePrototype")) + '\"';
        String projects = '\"' + IterableUtils.join(
          Sequence.fromIterable(projectsWithoutStateField).select(new ISelector<Entity, String>() {
            public String select(Entity p) {
              return PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName());
            }
          }), "\", \""
        ) + '\"';
        ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "Agile.{field}_that_identifies_columns_is_not_attached_to_{projects}_Add_this_field_to_these_projects_to_enable_this_setup",
          new Object[]{field, projects}
        ));
      }
      // A column field with no selected columns is also an error.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(agile, "columnSettings"))) {
        isValid = false;
        ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Board_columns_are_not_selected", new Object[]{}));
      }
    }

    // A board that is neither explicit nor sprint-disabled must name a sync field to drive its
    // sprints.
    if (!(PrimitiveAssociationSemantics.get(agile, "isExplicit", Boolean.class, null)) && !(PrimitiveAssociationSemantics.get(agile, "disableSprints", Boolean.class, null)) && EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null)) {
      isValid = false;
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_field_is_not_selected", new Object[]{}));
    }
    // The && short-circuits, so when the board is already invalid checkSyncFieldStatus is not
    // called and its warnings and errors are not added.
    isValid = isValid && ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).checkSyncFieldStatus(warnings, errors, agile);

    // The query analyzer only runs when there is a current user, and likewise only while the board
    // is still valid.
    Entity currentUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    if (!(EntityOperations.equals(currentUser, null))) {
      isValid = isValid && ((AgileQueryAnalyzers) ServiceLocator.getBean("agileQueryAnalyzer")).analyzeAgileQuery(agile, currentUser, warnings, errors);
    }

    return new AgileStatus(isValid, false, warnings, errors);
  }

  /**
   * Checks the sync field in each board project, adding messages to the lists passed in; missing
   * fields are errors that make the result false, while permission gaps are only warnings.
   */
  private boolean checkSyncFieldStatus(List<String> warnings, List<String> errors, final Entity agile) {
    boolean isValid = true;
    // Without a sync field there is nothing to check and the result stays true.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null))) {
      boolean isPresentInAllProjects = true;
      List<String> projectsWithoutAttachedField = ListSequence.fromList(new ArrayList<String>());
      boolean canUpdateAllBundles = true;
      List<String> projectsWithoutUpdateBundle = ListSequence.fromList(new ArrayList<String>());
      boolean canSetValueInAllProjects = true;
      List<String> projectsWithoutSetValue = ListSequence.fromList(new ArrayList<String>());

      // Each project is sorted into at most one category per kind of problem, and project names
      // are collected for the messages.
      for (Entity project : Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects"))) {
        // A null result is treated as the field not being attached to this project.
        Entity bundleCF = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "sprintSyncField"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(agile, "sprintSyncField")), "BundleProjectCustomField");

        if (!(EntityOperations.equals(bundleCF, null))) {
          // The creator's ability to edit the field's bundle is tested, not the viewer's.
          if (!(((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(bundleCF, "bundle"), "Bundle")).isEditable(AssociationSemantics.getToOne(agile, "creator"), AssociationSemantics.getToOne(bundleCF, "bundle")))) {
            canUpdateAllBundles = false;
            ListSequence.fromList(projectsWithoutUpdateBundle).addElement(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          }
          // The creator must have the field among the project fields they may write, counting
          // removed ones, to set values in this project.
          if (!(QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "creator"), "User")).getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_WRITE_WITH_REMOVED, AssociationSemantics.getToOne(agile, "creator")), bundleCF))) {
            canSetValueInAllProjects = false;
            ListSequence.fromList(projectsWithoutSetValue).addElement(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          }
        } else {
          isPresentInAllProjects = false;
          ListSequence.fromList(projectsWithoutAttachedField).addElement(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
        }
      }

      // Display name of the field in quotes and the creator's visible name, shared by all messages
      // below.
      String field = '\"' + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "sprintSyncField"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "sprintSyncField")) + '\"';
      String owner = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "creator"), "User")).getVisibleName(AssociationSemantics.getToOne(agile, "creator"));

      // The wording depends on who is looking: the creator sees a "You" message, anyone else sees
      // the creator's name.
      if (!(canUpdateAllBundles)) {
        String projects = '\"' + IterableUtils.join(ListSequence.fromList(projectsWithoutUpdateBundle), "\", \"") + '\"';
        if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "creator"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          ListSequence.fromList(warnings).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "Agile.You_can_t_add_values_to_{field}_in_all_of_these_projects_Sprints_are_not_synced_with_{field}_in_{projects}",
            new Object[]{field, field, projects}
          ));
        } else {
          ListSequence.fromList(warnings).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "Agile.{owner}_can_t_add_values_to_{field}_in_all_of_these_projects_Sprints_are_not_synced_with_{field}_in_{projects}",
            new Object[]{owner, field, field, projects}
          ));
        }
      }

      // Same choice of wording as above, for projects where the creator cannot write the field
      // value.
      if (!(canSetValueInAllProjects)) {
        String projects = '\"' + IterableUtils.join(ListSequence.fromList(projectsWithoutSetValue), "\", \"") + '\"';
        if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "creator"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          ListSequence.fromList(warnings).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "Agile.You_can_t_update_{field}_in_all_of_these_projects_Sprints_are_not_synced_with_{field}_in_{projects}",
            new Object[]{field, field, projects}
          ));
        } else {
          ListSequence.fromList(warnings).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
            "Agile.{owner}_can_t_update_{field}_in_all_of_these_projects_Sprints_are_not_synced_with_{field}_in_{projects}",
            new Object[]{owner, field, field, projects}
          ));
        }
      }

      // Only a missing field turns the result false; the two permission cases above leave it
      // unchanged.
      if (!(isPresentInAllProjects)) {
        isValid = false;
        String projects = '\"' + IterableUtils.join(ListSequence.fromList(projectsWithoutAttachedField), "\", \"") + '\"';
        ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(
          "Agile.{field}_is_not_attached_to_{projects}_Add_this_field_to_these_projects_to_enable_this_setup",
          new Object[]{field, projects}
        ));
      }
    }
    return isValid;
  }

  /**
   * Returns the column already holding a field value with this exact name, or creates a new column
   * placed by the field value's ordinal. Requires a column field and at least one project,
   * otherwise it throws LogicException.
   */
  public Entity getOrCreateColumn(final String name, final Entity agile) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "statePrototype"), null) || QueryOperations.isEmpty(AssociationSemantics.getToMany(agile, "projects"))) {
      throw new LogicException("Board is in invalid state.");
    }

    // Flattens the field values of every column, each list sorted by its stored element order,
    // removes duplicates and keeps those whose name equals the argument.
    Iterable<Entity> columnFieldValues = QueryOperations.query(
      QueryOperations.distinct(
        Sequence.fromIterable(AssociationSemantics.getToMany(agile, "columnSettings")).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(Entity column) {
            return QueryOperations.query(AssociationSemantics.getToMany(column, "fieldValues"), "AgileColumnFieldValue", new SortByProperty((String) null, "_int_element_order_AgileColumn_fieldValues", true));
          }
        })
      ), "AgileColumnFieldValue", new PropertyEqual("name", name)
    );

    Entity colField = QueryOperations.getFirst(columnFieldValues);

    // The first matching field value decides the result; its owning column is returned as is.
    if (!(EntityOperations.equals(colField, null))) {
      return AssociationSemantics.getToOne(colField, "column");
    }

    // The new column takes its color from the matching field value, defaulting to 0, and is
    // inserted at that value's ordinal, which shifts the other columns.
    Entity column = AgileColumnImpl.constructor(agile, name);
    Entity field = AgileExt.getFieldByName(agile, AssociationSemantics.getToOne(agile, "statePrototype"), name);

    PrimitiveAssociationSemantics.set(column, "colorIndex", (Comparable) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, Integer.valueOf(0)), Integer.class);
    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).setColumnOrdinal(column, PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null), agile);
    return column;
  }

  /**
   * Columns in ascending ordinal order; setColumnOrdinal relies on this order when renumbering.
   */
  public Iterable<Entity> getSortedColumns(final Entity agile) {
    return QueryOperations.query(AssociationSemantics.getToMany(agile, "columnSettings"), "AgileColumn", new SortByProperty((String) null, "ordinal", true));
  }

  /**
   * Renumbers the other columns densely while leaving the slot ord free for o. Example: A=0, B=1,
   * C=2 with o=C and ord=1 gives A=0, B=2, then C=1. The sorted list is copied first, so changing
   * ordinals does not disturb the loop.
   */
  public void setColumnOrdinal(Entity o, int ord, final Entity agile) {
    int i = 0;
    for (Entity column : Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSortedColumns(agile)).toListSequence()) {
      // Skipping the index equal to ord is what leaves that position free for o.
      if (i == ord) {
        i++;
      }
      if (!(EntityOperations.equals(column, o))) {
        PrimitiveAssociationSemantics.set(column, "ordinal", Integer.valueOf(i), Integer.class);
        i++;
      }
    }

    // The moved column gets ord last, after all others have been shifted.
    PrimitiveAssociationSemantics.set(o, "ordinal", Integer.valueOf(ord), Integer.class);
  }

  /**
   * Sprint names are matched exactly; returns null when no sprint of this board has that name.
   */
  @Nullable
  public Entity findSprintByName(final String sprintName, final Entity agile) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(agile, "sprints"), "Sprint", new PropertyEqual("versionName", sprintName)));
  }

  /**
   * Checked in order: super users and the creator always see the board; otherwise the
   * project-based flag decides between a permission check and group membership.
   */
  public boolean canViewAgile(final Entity localUser, final Entity agile) {
    if (DnqUtils._instanceOf(localUser, "SuperUser")) {
      return true;
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "creator"), localUser)) {
      return true;
    } else if (PrimitiveAssociationSemantics.get(agile, "visibleForProjectBased", Boolean.class, null)) {
      // A board with exactly one non-archived project only needs READ_ISSUE in that project.
      if ((AssociationSemantics.getToManySize(agile, "projects") == 1) && !(PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(agile, "projects")), "archived", Boolean.class, null))) {
        return ((Security) ServiceLocator.getBean("security")).hasPermission(localUser, Permission.READ_ISSUE, QueryOperations.getFirst(AssociationSemantics.getToMany(agile, "projects")));
      } else {
        // Otherwise every board project must be among the user's readable projects; a null list
        // from security means the board is not viewable.
        Collection<Entity> permittedProjects = ((Security) ServiceLocator.getBean("security")).getProjectsUnordered(localUser, Permission.READ_ISSUE, true);
        return permittedProjects != null && (QueryOperations.isEmpty(QueryOperations.exclude(AssociationSemantics.getToMany(agile, "projects"), permittedProjects)));
      }
    } else {
      // Without project-based visibility, the user must belong to the group stored in visibleFor.
      return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(localUser, "User")).getUserGroups(localUser), AssociationSemantics.getToOne(agile, "visibleFor"));
    }
  }

  /**
   * Same check as canViewAgile, applied to the user current at the call.
   */
  public boolean canViewAgileOnNewBoard(final Entity agile) {
    final Entity localUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgile(localUser, agile);
  }

  /**
   * Same check as the two-argument overload, applied to the current user.
   */
  public boolean canUpdateAgileSettings(final Entity agile) {
    final Entity localUser = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canUpdateAgileSettings(localUser, agile);
  }

  /**
   * Guests are always refused; otherwise any one of four grants is enough: being the creator,
   * project-based update rights, membership in the updateableBy group, or the application admin
   * permission.
   */
  public boolean canUpdateAgileSettings(final Entity localUser, final Entity agile) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(localUser, "User")).isGuest(localUser)) {
      return false;
    }
    return (isSameEntity(AssociationSemantics.getToOne(agile, "creator"), localUser)) || ((PrimitiveAssociationSemantics.get(agile, "updateableByProjectBased", Boolean.class, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermissionInAtLeastOneProject(Permission.UPDATE_PROJECT, AssociationSemantics.getToMany(agile, "projects"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) || QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(localUser, "User")).getUserGroups(localUser), AssociationSemantics.getToOne(agile, "updateableBy")) || ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * Swimlanes show only when settings exist and their enabled flag is true.
   */
  public boolean isShowSwimlanes(final Entity agile) {
    return !(EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneSettings"), null)) && 
      (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "enabled", Boolean.class, null));
  }

  /**
   * When swimlanes are off, no issue is a swimlane; otherwise the swimlane settings decide.
   */
  public boolean isSwimlane(final Entity issue, final Entity agile) {
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isShowSwimlanes(agile)) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).isSwimlane(issue, AssociationSemantics.getToOne(agile, "swimlaneSettings"));
    } else {
      return false;
    }
  }

  /**
   * Joins the name and the local entity id, so a board named Team with local id 5 gives "Team-5".
   */
  public String getUniqueId(Entity agile) {
    return PrimitiveAssociationSemantics.get(agile, "name", String.class, null) + "-" + agile.getId().getLocalId();
  }

  /**
   * Setting a field clears isExplicit; clearing it (null) also clears explicitQuery and sets
   * isExplicit true. This keeps the flush rule that an explicit board has no sync field.
   */
  public void setSyncField(@Nullable Entity field, final Entity agile) {
    DirectedAssociationSemantics.setToOne(agile, "sprintSyncField", field);
    if (EntityOperations.equals(field, null)) {
      PrimitiveAssociationSemantics.set(agile, "explicitQuery", (String) null, String.class);
    }
    PrimitiveAssociationSemantics.set(agile, "isExplicit", Boolean.valueOf(EntityOperations.equals(field, null)), Boolean.class);
  }

  /**
   * Creates a new Agile entity through the registered instance, so the defaults in _constructor
   * apply.
   */
  public static Entity constructor() {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Only single-value bundle fields may identify columns.
   */
  public static boolean isSupportedColumnsField(Entity prototype) {
    CustomFieldType fieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    return fieldType instanceof SingleBundleFieldType;
  }

  /**
   * Any bundle field type, single or multi, is accepted for sprint synchronization.
   */
  public static boolean isSupportedSprintSyncField(Entity prototype) {
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    return type instanceof BundleCustomFieldType;
  }

  /**
   * Compares the field type by identity against the integer, float and period type beans, so only
   * those exact type instances match.
   */
  public static boolean isEstimationField(Entity prototype) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (CustomFieldType) ServiceLocator.getBean("integerFieldType") || ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (CustomFieldType) ServiceLocator.getBean("floatFieldType") || ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType");
  }

  /**
   * An estimation field whose name begins with the default-locale timetracking estimation message.
   */
  public static boolean isDefaultEstimationField(Entity prototype) {
    return isEstimationField(prototype) && ((PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).startsWith(((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg("youtrack.timetracking.estimation", new Object[]{})));
  }

  /**
   * Splits on the separator, so "a/b" gives "a", "b"; null or "" gives an empty sequence, and
   * String.split drops trailing empty parts, so "a/" gives only "a".
   */
  public static Iterable<String> toValuesSequence(final String str) {
    return ((str == null || str.length() == 0))
      ? Sequence.fromIterable(Collections.<String>emptyList())
      : Sequence.fromArray(str.split(SEPARATOR));
  }

  /**
   * Inverse of toValuesSequence: "a", "b" gives "a/b", and an empty sequence gives null rather
   * than an empty string.
   */
  static String toValuesString(Iterable<String> values) {
    return (Sequence.fromIterable(values).isEmpty())
      ? null
      : IterableUtils.join(Sequence.fromIterable(values), SEPARATOR);
  }

  /**
   * Passing null as the user skips the per-field read check.
   */
  public static Iterable<String> getPossibleValues(final Iterable<Entity> projects, final Entity fieldPrototype) {
    return getPossibleValues(projects, fieldPrototype, null);
  }

  /**
   * Gathers the value names of a field across projects in first-seen order. Bundle values are
   * deduplicated case-insensitively across all projects, keeping the first spelling, so "Open"
   * then "open" yields only "Open"; user logins are deduplicated only by exact match in the result
   * set.
   */
  public static Iterable<String> getPossibleValues(final Iterable<Entity> projects, final Entity fieldPrototype, final Entity currentUser) {
    Set<String> result = new LinkedHashSet<String>();
    final Set<String> lowercaseValues = new HashSet<String>();
    for (Entity project : Sequence.fromIterable(projects)) {
      Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fieldPrototype, "CustomFieldPrototype")).getProjectCustomField(project, fieldPrototype);
      // A project is used only when the field is attached, readable by the given user if any, and
      // has a bundle.
      if (!(EntityOperations.equals(pcf, null)) && (EntityOperations.equals(currentUser, null) || ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).isReadAccessible(currentUser, pcf)) && !(EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getBundle(pcf), null))) {

        if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
          // The where filter records each lowercased name as it passes, so it admits a value only
          // the first time that lowercase form is seen; the filtering happens while addSequence
          // iterates.
          Iterable<String> values = Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"))).select(new ISelector<Entity, String>() {
            public String select(Entity bv) {
              return PrimitiveAssociationSemantics.get(bv, "name", String.class, null);
            }
          }).where(new IWhereFilter<String>() {
            public boolean accept(String it) {
              return lowercaseValues.add(it.toLowerCase());
            }
          });
          SetSequence.fromSet(result).addSequence(Sequence.fromIterable(values));
        } else if (DnqUtils._instanceOf(pcf, "UserProjectCustomField")) {
          // User fields contribute the logins of bundle users filtered through
          // UserImpl.filterBanned, with "<no user>" for a missing login.
          Iterable<String> usersBundle = Sequence.fromIterable(UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "UserProjectCustomField"), "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "UserProjectCustomField"), "bundle")), false)).select(new ISelector<Entity, String>() {
            public String select(Entity u) {
              return PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>");
            }
          });
          SetSequence.fromSet(result).addSequence(Sequence.fromIterable(usersBundle));
        }

      }
    }
    return result;
  }

  /**
   * Boards whose column field is exactly this prototype.
   */
  public static Iterable<Entity> getAgilesUsingFieldAsState(final Entity cf) {
    return QueryOperations.query((Entity) null, "Agile", new LinkEqual("statePrototype", cf));
  }

  /**
   * Scans every SwimlaneSettings entity and returns the parent of each whose used field equals cf.
   */
  public static Iterable<Entity> getAgilesUsingFieldForSwimlaneSettings(final Entity cf) {
    return Sequence.fromIterable(QueryOperations.queryGetAll("SwimlaneSettings")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity ss) {
        return isSameField(((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(ss, "SwimlaneSettings")).getUsedField(ss), cf);
      }
    }).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity ss) {
        return AssociationSemantics.getToOne(ss, "parent");
      }
    });
  }

  /**
   * Boards whose estimation field is exactly this prototype.
   */
  public static Iterable<Entity> getAgilesUsingFieldAsEstimation(final Entity cf) {
    return QueryOperations.query((Entity) null, "Agile", new LinkEqual("timePrototype", cf));
  }

  /**
   * A board is returned only if it contains the project and also has at least one other,
   * non-archived project; a board whose sole project is the selected one is left out.
   */
  public static Iterable<Entity> getAgilesWithSelectedProject(final Entity selectedProject) {
    return Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity board) {
        return Sequence.fromIterable(AssociationSemantics.getToMany(board, "projects")).contains(selectedProject) && !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(board, "projects")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity p) {
            return !(EntityOperations.equals(p, selectedProject)) && !(PrimitiveAssociationSemantics.get(p, "archived", Boolean.class, null));
          }
        })));

      }
    });
  }

  /**
   * Localized name proposed for a board's first sprint.
   */
  public static String getDefaultSprintName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.First_Sprint", new Object[]{});
  }

  /**
   * Exact name matches, filtered to boards the current user may view.
   */
  public static Iterable<Entity> findByName(final String name) {
    return Sequence.fromIterable(QueryOperations.query((Entity) null, "Agile", new PropertyEqual("name", name))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity agile) {
        return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgileOnNewBoard(agile);
      }
    });
  }

  /**
   * Null and "" count as empty; whitespace is not trimmed here, so callers trim first.
   */
  public static boolean isEmptyString(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Null stays null, so the result can be passed straight to isEmptyString.
   */
  public static String trimValue(String value) {
    return value == null ? null : value.trim();
  }

  /**
   * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
   */
  private static boolean isSameEntity(Object to1, Object to2) {
    return ((to1 != null) ? to1.equals(to2) : to1 == to2);
  }

  /**
   * Same null-tolerant equality as isSameEntity, used to compare custom fields.
   */
  private static boolean isSameField(Object cf, Object mycf) {
    return ((cf != null) ? cf.equals(mycf) : cf == mycf);
  }

}
