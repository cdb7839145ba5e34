/*
 * Defines the persistent behaviour of Sprint entities on an agile board: creation, name
 * validation, date interval storage and access checks. Each instance method takes the entity it
 * acts on as its last argument. It reaches sibling methods through
 * DnqUtils.getPersistentClassInstance, which resolves to the instance registered by run(). Sprint
 * dates are stored in the start and finish properties as UTC day boundaries by setSprintInterval.
 * The creator of the owning agile supplies the time zone used to derive those dates at creation
 * and to convert them back in getRealStartTime and getRealFinishTime. Names are checked against
 * localized reserved sprint names before each flush that changes versionName.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.core.dates.DateMath;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class SprintImpl extends BasePersistentClassImpl {
  /**
   * Key under which run() registers this instance and under which the static constructor methods
   * look it up.
   */
  private static String __ENTITY_TYPE__ = "Sprint";
  /**
   * Length of the interval that the release-date constructor builds, either forward from today or
   * backward from the release date.
   */
  public static Period DEFAULT_SPRINT_LEN = Period.weeks(2);
  public static final String AGILE_VERSION_PROBLEM_MESSAGE = "jetbrains.youtrack.agile.version_problems";
  public static final String SPRINT_TO_ISSUE_ASSOCIATION_NAME = "_issues";
  /**
   * Issue-to-sprint link name; getIssueExplicitSprints reads the same association by its literal
   * name.
   */
  public static final String ISSUE_TO_SPRINT_ASSOCIATION_NAME = "_sprints";
  static protected Log log = LogFactory.getLog(SprintImpl.class);

  /**
   * Registers this instance with DnqUtils for the Sprint type; every getPersistentClassInstance
   * call in this class and in the static constructor methods depends on this having run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(SprintImpl.__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);

    return entity;
  }

  /**
   * Creates a sprint owned by agile; dates are stored only when a name is given, so an unnamed
   * sprint keeps no interval.
   */
  protected Entity _constructor(final Entity agile, final String name, final Long start, final Long finish, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(agile, "sprints", "agile", entity);

    // When both bounds are set and start is later than finish, they are swapped before storing,
    // e.g. start 20 and finish 10 are stored as 10 to 20; a single null bound is passed through
    // unchanged.
    if (name != null) {
      PrimitiveAssociationSemantics.set(entity, "versionName", name, String.class);

      // both bounds set but in the wrong order: swap them
      if (!DateTimeOperations.compare(start, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) && !DateTimeOperations.compare(finish, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) && !DateTimeOperations.compare(start, CompareType.LE, finish, DateTimeFieldType.millisOfSecond())) {
        if (SprintImpl.log.isWarnEnabled()) {
          SprintImpl.log.warn("Swapping times, " + (((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getSprintId(entity)) + " start time: " + start + "  > finish time: " + finish);
        }
        ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).setSprintInterval(finish, start, entity);
      } else {
        ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).setSprintInterval(start, finish, entity);
      }
    }

    return entity;
  }

  /**
   * Creates a sprint from an optional release date, deriving a DEFAULT_SPRINT_LEN interval in the
   * time zone of the agile's creator.
   */
  protected Entity _constructor(final Entity agile, final String name, final Long releaseDate, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(agile, "sprints", "agile", entity);

    if (name != null) {
      PrimitiveAssociationSemantics.set(entity, "versionName", name, String.class);

      // Either way the result goes through setSprintInterval, which may move both bounds onto UTC
      // day boundaries.
      Long from, to;
      // No release date: the sprint starts at the start of today and ends one millisecond before
      // two weeks later, so it covers 14 whole days.
      if (DateTimeOperations.compare(releaseDate, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
        from = DateMath.getDateStartInTimezone(System.currentTimeMillis(), ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getTimeZone(entity));
        to = DateTimeArithmetics.plus(from, SprintImpl.DEFAULT_SPRINT_LEN) - 1;
      } else {
        // With a release date, the sprint ends at that day's finish and starts one millisecond
        // after the point two weeks earlier. That is the start of the day 13 days before, so the
        // release day is the last of 14 days.
        to = DateMath.getDateFinishInTimezone(releaseDate, ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getTimeZone(entity));
        from = DateTimeArithmetics.minus(to, SprintImpl.DEFAULT_SPRINT_LEN) + 1;
      }

      ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).setSprintInterval(from, to, entity);
    }

    return entity;
  }

  /**
   * Before the transaction is flushed, the name is re-validated only when versionName changed, so
   * untouched sprints that hold a reserved name still flush.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    if (EntityOperations.hasChanges((TransientEntity) entity, "versionName")) {
      assertNameIsPermitted(entity);
    }
  }

  /**
   * Throws a ConstraintsValidationException with a localized message naming the matched reserved
   * name; for a removed entity, the inner exception is built without the entity reference.
   */
  public void assertNameIsPermitted(final Entity entity) {
    String name = PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null);
    String restrictedName = getNearestRestrictedName(name);
    if (restrictedName != null) {
      throw ((EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint._{0}_is_restricted_name_for_Sprint", new Object[]{restrictedName}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint._{0}_is_restricted_name_for_Sprint", new Object[]{restrictedName}), (TransientEntity) entity)));
    }
  }

  /**
   * Stores the interval. Any non-null bound that DateMath does not accept as an exact UTC day
   * start or finish is replaced by the UTC day start or finish that DateMath derives for it, and a
   * warning is logged. Null bounds are stored as null.
   */
  public void setSprintInterval(Long from, Long to, final Entity entity) {
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && !(DateMath.isDateStartInUTC(from))) {
      if (log.isWarnEnabled()) {
        log.warn("Aligning start time, " + (((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getSprintId(entity)) + " start time: " + from + " is not exact date start in UTC");
      }
      from = DateMath.getDateStartInTimezone(from, DateTimeZone.UTC);
    }

    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && !(DateMath.isDateFinishInUTC(to))) {
      if (log.isWarnEnabled()) {
        log.warn("Aligning finish time, " + (((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getSprintId(entity)) + " finish time: " + to + " is not exact date finish in UTC");
      }
      to = DateMath.getDateFinishInTimezone(to, DateTimeZone.UTC);
    }

    PrimitiveAssociationSemantics.set(entity, "start", from);
    PrimitiveAssociationSemantics.set(entity, "finish", to);
  }

  /**
   * True only when both start and finish are null; a sprint with just one bound set is not
   * unscheduled.
   */
  public boolean isUnscheduled(final Entity entity) {
    return DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(entity, "start", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(entity, "finish", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond());
  }

  /**
   * Raw stored start, a UTC day boundary; null for unscheduled sprints.
   */
  @Nullable
  public Long getStartDateInUTC(final Entity entity) {
    return (Long) PrimitiveAssociationSemantics.get(entity, "start", null);
  }

  /**
   * Raw stored finish, a UTC day boundary; null for unscheduled sprints.
   */
  @Nullable
  public Long getFinishDateInUTC(final Entity entity) {
    return (Long) PrimitiveAssociationSemantics.get(entity, "finish", null);
  }

  /**
   * Shifts the stored UTC-aligned start into the creator's time zone, giving the local wall time
   * at which the sprint begins.
   */
  @Nullable
  public Long getRealStartTime(final Entity entity) {
    return DateMath.shiftTimeToZone((Long) PrimitiveAssociationSemantics.get(entity, "start", null), DateTimeZone.UTC, ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getTimeZone(entity));
  }

  /**
   * Same shift as getRealStartTime, applied to the stored finish.
   */
  @Nullable
  public Long getRealFinishTime(final Entity entity) {
    return DateMath.shiftTimeToZone((Long) PrimitiveAssociationSemantics.get(entity, "finish", null), DateTimeZone.UTC, ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getTimeZone(entity));
  }

  /**
   * Time zone of the owning agile's creator, taken from the user profile service; falls back to
   * the JVM default zone when the agile has no creator.
   */
  public DateTimeZone getTimeZone(final Entity entity) {
    Entity creator = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "creator");
    return (EntityOperations.equals(creator, null)) ? DateTimeZone.getDefault() : ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(creator).getTimeZone();
  }

  /**
   * READ is granted if the given user has READ_ISSUE in at least one project of the agile. Any
   * other operation is granted if at least one of those projects is accessible for it, checked for
   * the current user from the currentUser bean rather than for the user argument. An agile with no
   * projects denies everything.
   */
  public boolean isAccessible(final Entity user, final Operation o, final Entity entity) {
    if (o == Operation.READ) {
      return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "projects")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_ISSUE, it, user);
        }
      })));
    }

    return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "projects")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(o, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    })));
  }

  /**
   * Delegates to the owning agile's visibility check for the new board.
   */
  public boolean canViewSprint(final Entity entity) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).canViewAgileOnNewBoard(AssociationSemantics.getToOne(entity, "agile"));
  }

  /**
   * Builds an "agile name:sprint name" label, used in the warning logs of this class.
   */
  public String getSprintId(final Entity entity) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "name", String.class, null) + ":" + ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getName(entity);
  }

  public String getName(final Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null);
  }

  public void setName(String value, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "versionName", value, String.class);
  }

  public boolean isArchived(final Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "archived", Boolean.class, null);
  }

  /**
   * Delegates the swimlane test for the issue to the owning agile.
   */
  public boolean isSwimlane(final Entity issue, final Entity entity) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isSwimlane(issue, AssociationSemantics.getToOne(entity, "agile"));
  }

  /**
   * True when this sprint is the one referenced as defaultSprint by its agile.
   */
  public boolean isDefault(final Entity entity) {
    return EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "defaultSprint"), entity);
  }

  /**
   * The static factories resolve the registered instance and call the matching _constructor, so
   * run() must have been called first.
   */
  public static Entity constructor() {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, SprintImpl.__ENTITY_TYPE__))._constructor(SprintImpl.__ENTITY_TYPE__);
  }

  public static Entity constructor(final Entity agile, final String name, final Long start, final Long finish) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, SprintImpl.__ENTITY_TYPE__))._constructor(agile, name, start, finish, SprintImpl.__ENTITY_TYPE__);
  }

  public static Entity constructor(final Entity agile, final String name, final Long releaseDate) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, SprintImpl.__ENTITY_TYPE__))._constructor(agile, name, releaseDate, SprintImpl.__ENTITY_TYPE__);
  }

  /**
   * Returns the localized reserved name that the trimmed input equals, ignoring case, or null if
   * none does; the returned text is the localized message, not the input.
   */
  public static String getNearestRestrictedName(String nameInput) {
    // The values are wrapped so that the anonymous visitor below can read and write them.
    final Wrappers._T<String> name = new Wrappers._T<String>(nameInput);
    final Wrappers._T<String> res = new Wrappers._T<String>(null);

    name.value = name.value.trim();
    // compare against the localized default/current sprint names in every supported locale
    ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<String>(), "sprint.name.default", "sprint.name.current")).translate(new ITranslator2<String, String>() {
      // Each key expands to its message in every supported locale, so the input is checked against
      // all of them.
      public Iterable<String> translate(final String key) {
        return Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).select(new ISelector<LocaleEntry, String>() {
          public String select(LocaleEntry it) {
            return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(key, it.getLocale(), new Object[0]);
          }
        });
      }
    }).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        // Each match overwrites res, so when several messages match, the last one visited is
        // returned.
        if (name.value.equalsIgnoreCase(it)) {
          res.value = it;
        }
      }
    });

    return res.value;
  }

  /**
   * Only sprints linked to the issue through the _sprints association.
   */
  public static Iterable<Entity> getIssueExplicitSprints(final Entity issue) {
    return AssociationSemantics.getToMany(issue, "_sprints");
  }
}
