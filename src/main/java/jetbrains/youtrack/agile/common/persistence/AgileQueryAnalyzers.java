/*
 * Checks an agile board's explicit query and reports problems into the caller's warnings and
 * errors lists. Validation is skipped when the board has no sprint sync field, has no query, or
 * errors are already present. Otherwise the query is parsed against the board's projects, and a
 * syntax error adds one localized error. If parsing succeeds, each injected analyzer is run in
 * turn and their boolean results are combined with AND. The analyzer collection is supplied
 * through setAnalyzers.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.List;

import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgileQueryAnalyzers {

  protected static Log log = LogFactory.getLog(AgileQueryAnalyzers.class);

  private Collection<AgileQueryAnalyzer> myAnalyzers;

  public boolean analyzeAgileQuery(final Entity agile, Entity user, List<String> warnings, List<String> errors) {
    // Returns true, meaning nothing to check, when no sprint sync field is linked or the explicit
    // query is null or empty.
    if (EntityOperations.equals(AssociationSemantics.getToOne(agile, "sprintSyncField"), null) || AgileQueryAnalyzers.isEmpty(PrimitiveAssociationSemantics.get(agile, "explicitQuery", String.class, null))) {
      return true;
    }
    // If the caller's error list is already non-empty, the method returns true without parsing or
    // adding anything.
    if (ListSequence.fromList(errors).isNotEmpty()) {
      return true;
    }

    Context ctx = new Context();
    final IParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(AssociationSemantics.<Entity>getToMany(agile, "projects"), PrimitiveAssociationSemantics.get(agile, "explicitQuery", String.class, null), ctx);
    Iterable<? extends ParseError> parseErrors = parseResult.getSyntaxErrors();
    if (Sequence.fromIterable(parseErrors).isNotEmpty()) {
      ListSequence.fromList(errors).addElement(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileQueryAnalyzer.Agile_query_is_invalid", new Object[0]));
      return false;
    }

    try {

      // The fold starts at true, and && short-circuits, so after the first analyzer returns false
      // the later analyzers are not called and add no messages. For example, with analyzers
      // returning true, false and then anything, the result is false and the third analyzer never
      // runs.
      return CollectionSequence.fromCollection(getAnalyzers()).foldLeft(true, new ILeftCombinator<AgileQueryAnalyzer, Boolean>() {
        public Boolean combine(Boolean s, AgileQueryAnalyzer it) {
          return s && it.analyzeQuery(agile, parseResult, warnings, errors);
        }
      });
    } catch (Throwable e) {
      if (AgileQueryAnalyzers.log.isErrorEnabled()) {
        AgileQueryAnalyzers.log.error("Failed to analyze agile query", e);
      }
    }
    // Reached only after an analyzer threw; the throwable is logged above and the query is treated
    // as failing.
    return false;
  }

  public Collection<AgileQueryAnalyzer> getAnalyzers() {
    return myAnalyzers;
  }

  public void setAnalyzers(Collection<AgileQueryAnalyzer> value) {
    myAnalyzers = value;
  }

  /**
   * Null and "" count as empty; a whitespace-only string does not.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
