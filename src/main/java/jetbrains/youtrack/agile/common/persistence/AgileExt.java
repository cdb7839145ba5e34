/*
 * Static helpers that resolve custom-field data across every project reached through the
 * "projects" link of the entity passed as _this. getAllProjectField maps each project to its
 * project custom field for a prototype. getAllBundles turns those fields into their bundles.
 * getFieldByName searches the children of those bundles for a Field with a given name.
 * getValuePresentation uses that lookup, or a User lookup by login, to turn a stored string into
 * display text. getPossibleValues hands the same project set to AgileImpl.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileExt {
  public static Iterable<Entity> getAllBundles(Entity _this, final Entity customFieldPrototype) {
    // distinct collapses repeats, so when several projects share one bundle it appears only once.
    return Sequence.fromIterable(Sequence.fromIterable(getAllProjectField(_this, customFieldPrototype)).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "BundleProjectCustomField")).getBundle(it);
      }
    })).distinct();
  }

  public static Iterable<Entity> getAllProjectField(Entity _this, final Entity customFieldPrototype) {
    // A null prototype short-circuits to an empty query instead of walking the projects. For each
    // project, any null returned by getProjectCustomField is dropped by the where filter, so
    // callers only see non-null project fields.
    return (EntityOperations.equals(customFieldPrototype, null) ? QueryOperations.<Entity>empty("BundleProjectCustomField") : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(_this, "projects")).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getProjectCustomField(it, customFieldPrototype);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    }));
  }

  /**
   * Returns the first Field whose name equals fieldName, scanning bundles in the order
   * getAllBundles yields them. Later bundles are not checked once a match is found. With no
   * bundles, or no match in any bundle, the result is null.
   */
  public static Entity getFieldByName(Entity _this, final Entity prototype, String fieldName) {
    Entity field = null;
    for (Entity bundle : Sequence.fromIterable(getAllBundles(_this, prototype))) {
      field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(bundle, "children"), "Field", new PropertyEqual("name",
        fieldName)));
      if (!(EntityOperations.equals(field, null))) {
        return field;
      }
    }
    return field;
  }

  /**
   * Bundle-typed fields are shown through the matching Field's presentation, and user fields
   * through the User found by login. Any other type, or a value with no match, comes back
   * unchanged. For example, a user-field value "jdoe" with no User of that login returns "jdoe".
   */
  public static String getValuePresentation(Entity _this, Entity prototype, String value) {
    CustomFieldType type = ((CustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype));
    if (type instanceof BundleCustomFieldType) {
      Entity field = getFieldByName(_this, prototype, value);
      if (!(EntityOperations.equals(field, null))) {
        return ((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
      }
    } else if (type instanceof UserFieldType) {
      // A null source makes the query run over all User entities, filtered only by login.
      Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", value)));
      if (!(EntityOperations.equals(user, null))) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
      }
    }
    return value;
  }

  public static Iterable<String> getPossibleValues(Entity _this, Entity prototype) {
    return AgileImpl.getPossibleValues(AssociationSemantics.<Entity>getToMany(_this, "projects"), prototype);
  }
}
