/*
 * Gives behavior to the burndown report settings of an agile board. New settings default to the
 * ALL_TASKS filter and the COUNT y-axis. Before each flush, a trigger checks that the chosen
 * y-axis is supported by the board's time tracking or estimation setup, and throws a localized
 * constraint error if it is not. getSubQuery picks which filter query applies. The static helpers
 * decide whether time tracking is usable for a time field and a set of projects.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.timeTracking.PeriodFieldTypeExt;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class AgileReportSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileReportSettings";

  public AgileReportSettingsImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets defaults on every newly constructed settings entity, so filterType and yAxis are never
   * unset on creation.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "filterType", AgileReportFilterTypeImpl.ALL_TASKS.get());
    DirectedAssociationSemantics.setToOne(entity, "yAxis", BurndownYAxisImpl.COUNT.get());
    return entity;
  }

  @Nullable
  public Entity getEstimationBurndownPrototype(Entity entity) {
    // A COUNT axis uses no estimation field, so there is no prototype even when one is linked.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "yAxis"), BurndownYAxisImpl.COUNT.get())) {
      return null;
    }
    // An explicitly linked prototype wins; otherwise the board's timePrototype is used, and the
    // result is still null when neither is set.
    return (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "estimationBurndownPrototype"), null))) ?
      AssociationSemantics.getToOne(entity, "estimationBurndownPrototype") :
      AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "timePrototype");
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Validation runs only for new entities or when yAxis changed in this transaction; flushes
    // that touch other fields skip it.
    if (!(EntityOperations.isNew(entity)) && !(EntityOperations.hasChanges((TransientEntity) entity, new String[]{"yAxis"}))) {
      return;
    }
    // Estimation-and-spent-time needs a period-typed time field and at least one project with time
    // tracking enabled.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "yAxis"), BurndownYAxisImpl.ESTIMATION_AND_SPENT_TIME.get())) {
      if (!(AgileReportSettingsImpl.canUseTimeTrackingForAgile(AssociationSemantics.getToOne(entity, "agile")))) {
        // For a removed entity the exception carries no entity reference; otherwise the entity is
        // attached to the validation error.
        if (EntityOperations.isRemoved(entity)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileReportSettings.Can_t_use_time_tracking_for_this_agile", new Object[0])));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileReportSettings.Can_t_use_time_tracking_for_this_agile", new Object[0]), (TransientEntity) entity));
        }
      }
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "yAxis"), BurndownYAxisImpl.ESTIMATION.get())) {
      // The ESTIMATION axis requires some prototype, either the explicit one or the board's time
      // field, obtained through the registered class instance.
      if (EntityOperations.equals(((AgileReportSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "AgileReportSettings")).getEstimationBurndownPrototype(entity), null)) {
        if (EntityOperations.isRemoved(entity)) {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileReportSettings.Can_t_use_estimation_for_this_agile", new Object[0])));
        } else {
          throw new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileReportSettings.Can_t_use_estimation_for_this_agile", new Object[0]), (TransientEntity) entity));
        }
      }
    }
  }

  @Nullable
  public String getSubQuery(Entity entity) {
    // With the ALL_TASKS filter and swimlane settings present, the swimlane filter query is used.
    // With the QUERY filter or no swimlane settings, the stored subQuery is returned, which may be
    // null.
    if ((EntityOperations.equals(AssociationSemantics.getToOne(entity, "filterType"), AgileReportFilterTypeImpl.ALL_TASKS.get())) && (!(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), null)))) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).getFilterSwimlanesQuery(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
    }
    return PrimitiveAssociationSemantics.get(entity, "subQuery", String.class, null);
  }

  /**
   * Static factory that builds a settings entity with the defaults above through the instance
   * registered in run().
   */
  public static Entity constructor() {
    return ((AgileReportSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static boolean canUseTimeTrackingForAgile(Entity agile) {
    return canUseTimeTracking(AssociationSemantics.getToOne(agile, "timePrototype"), AssociationSemantics.<Entity>getToMany(agile, "projects"));
  }

  public static boolean canUseTimeTracking(Entity timePrototype, Iterable<Entity> projects) {
    // True only if the prototype exists, its type is the periodFieldType bean (compared by
    // identity), and at least one project links timeTrackingSettings with enabled true. For
    // example, with a period-typed prototype, projects whose settings are disabled and enabled
    // give true, disabled alone gives false, and a null prototype gives false.
    if (!(EntityOperations.equals(timePrototype, null)) && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype) == ((PeriodFieldTypeExt) ServiceLocator.getBean("periodFieldType")))) {
      return !(QueryOperations.isEmpty(QueryOperations.query(projects, "Project", new And(new UnaryNot(new LinkEqual("timeTrackingSettings", null)), new LinksEqualDecorator("timeTrackingSettings", new PropertyEqual("enabled", true), "TimeTrackingSettings")))));
    }
    return false;
  }
}
