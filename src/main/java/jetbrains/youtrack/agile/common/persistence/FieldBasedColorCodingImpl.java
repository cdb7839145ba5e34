/*
 * Persistent entity class for a card color coding that takes its colors from the custom field
 * prototype held in the "prototype" link. run registers this instance under the entity type name,
 * and the static constructor and findOrCreate factories look it up there and dispatch to the
 * instance _constructor methods. Before each flush the entity is rejected unless the link is set
 * and the field's type is a bundle type. findOrCreate builds a querying creator that narrows
 * existing entities by prototype when "prototype" is a queried parameter, and links the prototype
 * on any entity it creates.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FieldBasedColorCodingImpl extends jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl {

  private static String __ENTITY_TYPE__ = "FieldBasedColorCoding";

  public FieldBasedColorCodingImpl() {
    super();

  }

  /**
   * Must have run before the static factories are used, since they fetch the instance registered
   * here by entity type name.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);

    return entity;
  }

  /**
   * The prototype link is set right after base construction, so it is already present when the
   * before-flush check runs.
   */
  protected Entity _constructor(Entity prototype, String entityType) {
    Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "prototype", prototype);
    return entity;
  }

  /**
   * Runs the base checks first, then two checks in order: a missing prototype, then a prototype
   * whose type is not a bundle type. Each raises a ConstraintsValidationException wrapping a
   * localized user message. For a removed entity the inner exception is built without the entity;
   * otherwise the entity is attached to it.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "prototype"), null)) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldBasedColorCoding.You_should_set_color_coding_field", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldBasedColorCoding.You_should_set_color_coding_field", new Object[]{}), (TransientEntity) entity)));
    } else if (!isSupportedColorCodingField(AssociationSemantics.getToOne(entity, "prototype"))) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldBasedColorCoding.Color_coding_field_should_have_bundle_type", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FieldBasedColorCoding.Color_coding_field_should_have_bundle_type", new Object[]{}), (TransientEntity) entity)));
    }
  }

  @Override
  public Entity getPrototype(Entity entity) {
    return AssociationSemantics.getToOne(entity, "prototype");
  }

  public static Entity constructor() {
    return ((FieldBasedColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity prototype) {
    return ((FieldBasedColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(prototype, __ENTITY_TYPE__);
  }

  /**
   * Resolves the persistent class registered for AbstractCustomFieldPrototype and asks it for the
   * prototype's type. Only a BundleCustomFieldType yields true; any other type yields false.
   */
  public static boolean isSupportedColorCodingField(@NotNull Entity prototype) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof BundleCustomFieldType;
  }

  /**
   * query() starts from the parent's result and adds a prototype filter only when "prototype" is
   * queried, so without it the prototype does not narrow the match. created() lets the parent
   * initialise the new entity first, then sets the prototype link.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final Entity prototype, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);

    final Entity capturedPrototype = prototype;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("prototype")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new LinkEqual("prototype", capturedPrototype));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "prototype", capturedPrototype);
      }
    };
  }

  /**
   * The queried parameter names are turned into a set here, which decides whether the creator's
   * query filters by prototype. The store passed to create is the "transientEntityStore" bean.
   */
  public static Entity findOrCreate(Entity prototype, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, prototype, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }
}
