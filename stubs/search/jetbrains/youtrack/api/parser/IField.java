// Stand-in for the YouTrack tracker's search and commands: a field of issues as search and commands see it.
package jetbrains.youtrack.api.parser;

import java.util.Collection;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;

/** Java, so that callers may use both `field.presentation` and `field.getPresentation()`, and overrides may differ in nullability. */
public interface IField {
  String getPresentation();

  Iterable<FieldAlias> getAliases();

  int getOrdinal();

  /** The keyword trees the field's values are looked up in. */
  Iterable<String> getTreeKeys();

  /** The custom field prototype behind the field, or null for a predefined field. */
  Entity getCustomFieldPrototype();

  boolean isPrototyped();

  FieldValueRenderer getValueRenderer();

  /** The issues that have the value, or null if the field can't filter by it (then issues are matched one by one). */
  Iterable<Entity> filter(IFieldValue<?> value, IContext context, Entity me);

  boolean matchesIssue(Entity issue, IFieldValue<?> value, IContext context, Entity me);

  boolean acceptsFieldValue(IContext context, IContext.Activity activity, Collection<Entity> projects, IFieldValue<?> value);

  Iterable<IFieldValue<?>> getValues(Entity issue, Entity meUser, DateGrouping grouping);

  Iterable<Entity> filterHasField(IContext context, Entity me);

  boolean matchesHasField(Entity issue, IContext context, Entity me);

  /** Sets (pos) or clears the field of the issue for `has:` in a satisfied query; false if it can't. */
  boolean addHasField(Entity issue, boolean pos);

  boolean matchesCommandType(PredefinedCommandType commandType);

  /** The command for the field named without a value (`add` or no command word), or null. */
  ICommandExecutorFactory getAddValueCommandExecutorFactory(IContext context);

  /** The command for `remove <field>` without a value, or null. */
  ICommandExecutorFactory getRemoveValueCommandExecutorFactory(IContext context);
}
