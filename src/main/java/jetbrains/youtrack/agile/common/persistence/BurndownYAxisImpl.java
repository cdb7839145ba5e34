/*
 * Defines the burndown Y-axis as a persistent enum with three constants: COUNT, ESTIMATION and
 * ESTIMATION_AND_SPENT_TIME. Their container lists all three and refers to no other enums. run
 * registers both this class instance and the container under the "BurndownYAxis" type. Each
 * constant's update hook calls updateConstructor, which has an empty body, so updating a constant
 * entity sets no extra fields.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BurndownYAxisImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "BurndownYAxis";
  /**
   * The container is declared before the constants because each constant receives it in its
   * constructor. Moving it below them would pass null, following Java's textual static
   * initialization order.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
      public final EnumConst[] getAll() {
        return new EnumConst[]{COUNT, ESTIMATION, ESTIMATION_AND_SPENT_TIME};
      }

      public final EnumConst.Container[] getReferencedEnums() {
        return new EnumConst.Container[]{};
      }

      public void initStaticVariables() {
      }
    };
  public static final EnumConst COUNT = new EnumConst("COUNT", "BurndownYAxis", __CONTAINER__) {
      public final void update(Entity e) {
        updateConstructor(e);

      }
    };
  public static final EnumConst ESTIMATION = new EnumConst("ESTIMATION", "BurndownYAxis", __CONTAINER__) {
      public final void update(Entity e) {
        updateConstructor(e);

      }
    };
  public static final EnumConst ESTIMATION_AND_SPENT_TIME = new EnumConst("ESTIMATION_AND_SPENT_TIME", "BurndownYAxis", __CONTAINER__) {
      public final void update(Entity e) {
        updateConstructor(e);

      }
    };
  private static final String CLASS_SIMPLE_NAME = "BurndownYAxis";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity abs) {
    // The superclass result is discarded. The shown name is the stored constant name, for example
    // "ESTIMATION".
    super.getDisplayName(abs);
    return PrimitiveAssociationSemantics.get(abs, "__ENUM_CONST_NAME__", String.class, null);
  }


  private static void updateConstructor(Entity e) {
  }
}
