// Stand-in for the YouTrack tracker's search and commands: what a command is being parsed for (its field and context).
package jetbrains.youtrack.api.commands;

import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;

/** Java, so that callers may use both `predicate.field` and `predicate.getField()`. */
public interface ICommandParserPredicate {
  IField getField();

  IContext getContext();
}
