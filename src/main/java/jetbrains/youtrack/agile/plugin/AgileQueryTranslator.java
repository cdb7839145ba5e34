/*
 * Rewrites the saved query text of every Agile board from one locale to another. For each board,
 * the explicit query and the report settings' sub-query are each passed to the
 * savedSearchTranslator bean, along with both locales and the board's creator. The result is
 * written back into the same property. Null or empty strings are skipped, so only boards that
 * actually hold query text are changed.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.l10n.ITranslator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class AgileQueryTranslator implements ITranslator {
  protected static Log log = LogFactory.getLog(AgileQueryTranslator.class);

  public void toLocale(final Locale fromLocale, final Locale tolocale) {
    // queryGetAll yields every Agile entity, and the visitor updates each one in place, so nothing
    // is collected or returned.
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {

        if (isNotEmptyQuery(PrimitiveAssociationSemantics.get(it, "explicitQuery", String.class, null))) {
          if (log.isInfoEnabled()) {
            log.info("Translating query for board " + PrimitiveAssociationSemantics.get(it, "name", String.class, null));
          }
          // The board's creator goes to the translator with both locales, and the translated
          // string overwrites the original explicitQuery value.
          PrimitiveAssociationSemantics.set(it, "explicitQuery", ((SavedSearchesTranslator) ServiceLocator.getBean("savedSearchTranslator")).translateQuery(PrimitiveAssociationSemantics.get(it, "explicitQuery", String.class, null), fromLocale, tolocale, AssociationSemantics.getToOne(it, "creator")), String.class);
        }
        // The report sub-query is checked on its own, separately from the explicit query, so a
        // board may have either, both or neither translated.
        if (isNotEmptySubQuery(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "reportSettings"), "subQuery", String.class, null))) {
          if (log.isInfoEnabled()) {
            log.info("Translating report query for board " + PrimitiveAssociationSemantics.get(it, "name", String.class, null));
          }
          PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(it, "reportSettings"), "subQuery", ((SavedSearchesTranslator) ServiceLocator.getBean("savedSearchTranslator")).translateQuery(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "reportSettings"), "subQuery", String.class, null), fromLocale, tolocale, AssociationSemantics.getToOne(it, "creator")), String.class);
        }
      }
    });
  }

  public int getOrdinal() {
    return 3;
  }

  /**
   * Null and "" both count as empty; a string of only spaces is non-empty and is still sent for
   * translation.
   */
  public static boolean isNotEmptyQuery(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyQuery, kept separate for the report sub-query.
   */
  public static boolean isNotEmptySubQuery(String str) {
    return str != null && str.length() > 0;
  }
}
