/*
 * Entity listener that rejects a custom field name of "sprints" before constraints are validated.
 * Both the add and the update hooks pass the entity to checkName. checkName reads the "name"
 * property and throws a ConstraintsValidationException that wraps a localized user message from
 * the "localizer" bean.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CustomFieldsNameChecker extends EntityAdapter<Entity> {

  public static String SPRINTS = "sprints";

  public void addedSyncBeforeConstraints(Entity added) {
    checkName(added);
  }

  private void checkName(Entity added) {
    // The match is exact and case-sensitive, so "Sprints" passes, and a null name never matches.
    if (eq(PrimitiveAssociationSemantics.get(added, "name", String.class, null), SPRINTS)) {
      // For a removed entity, the user exception carries only the message. Otherwise it also gets
      // the entity, cast to TransientEntity.
      throw (EntityOperations.isRemoved(added) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsNameChecker.You_can_t_use_name_sprints_as_custom_field_name", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsNameChecker.You_can_t_use_name_sprints_as_custom_field_name", new Object[0]), (TransientEntity) added)));
    }
  }

  /**
   * Only the new state is checked, so renaming a field away from "sprints" is allowed.
   */
  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    checkName(current);
  }

  /**
   * This is a null-safe equality check: eq(null, "sprints") is false, while eq(null, null) is
   * true.
   */
  private static boolean eq(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
