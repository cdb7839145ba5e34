/*
 * Defines the persistent enum AgileReportFilterType with the two constants ALL_TASKS and QUERY.
 * When run() is called, this class instance and its constant container are registered with
 * DnqUtils under the entity type name. The container returns the constants in declaration order
 * and references no other enums.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileReportFilterTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileReportFilterType";

  public AgileReportFilterTypeImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, AgileReportFilterTypeImpl.__CONTAINER__);
  }

  /**
   * The container is declared before the constants so it is already non-null when each constant is
   * constructed with it; getAll reads the constants only when called.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{AgileReportFilterTypeImpl.ALL_TASKS, AgileReportFilterTypeImpl.QUERY};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst ALL_TASKS = new EnumConst("ALL_TASKS", "AgileReportFilterType", AgileReportFilterTypeImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      AgileReportFilterTypeImpl.updateConstructor(entity);
    }
  };
  public static final EnumConst QUERY = new EnumConst("QUERY", "AgileReportFilterType", AgileReportFilterTypeImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      AgileReportFilterTypeImpl.updateConstructor(entity);
    }
  };

  @Override
  public String getDisplayName(Entity entity) {
    // The superclass result is discarded; the display name is the stored enum constant name, for
    // example "QUERY".
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }


  /**
   * Both constants' update methods call this no-op, so updating an enum entity sets no extra
   * properties.
   */
  private static void updateConstructor(Entity entity) {
  }

  private static final String CLASS_SIMPLE_NAME = "AgileReportFilterType";
}
