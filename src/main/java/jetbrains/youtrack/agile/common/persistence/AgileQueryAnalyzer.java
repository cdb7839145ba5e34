/*
 * Checks a parsed query against an agile entity, appending any problems found to the warnings or
 * errors lists.
 */
package jetbrains.youtrack.agile.common.persistence;

import java.util.List;

import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.exodus.entitystore.Entity;

public interface AgileQueryAnalyzer {
  boolean analyzeQuery(Entity agile, IParseResult parseResult, List<String> warnings, List<String> errors);
}
