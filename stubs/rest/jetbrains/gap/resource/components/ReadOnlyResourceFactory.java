// Stand-in for the YouTrack tracker's REST framework: makes the sub-resource of a read-only property.
package jetbrains.gap.resource.components;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty1;

public interface ReadOnlyResourceFactory<P, V> {
  Object getSubResourceForEntity(P parent, KProperty1<P, V> property, Function2<P, Object, Boolean> filter);
}
