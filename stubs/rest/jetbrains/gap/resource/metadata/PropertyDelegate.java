// Stand-in for the YouTrack tracker's REST framework: a hand-written delegate (getValue/setValue overridden).
package jetbrains.gap.resource.metadata;

import kotlin.reflect.KProperty;

public abstract class PropertyDelegate<R, T> extends Delegate<R, T> {
  public PropertyDelegate() {
  }

  public PropertyDelegate(PropertyMetaData meta) {
    super(meta);
  }

  @Override
  public abstract T getValue(R thisRef, KProperty<?> property);

  @Override
  public void setValue(R thisRef, KProperty<?> property, T value) {
    super.set(thisRef, property, value);
  }
}
