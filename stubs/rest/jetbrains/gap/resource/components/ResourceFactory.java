// Stand-in for the YouTrack tracker's REST framework: makes the sub-resource of an editable property.
package jetbrains.gap.resource.components;

import jetbrains.gap.resource.metadata.MetaData;
import kotlin.reflect.KMutableProperty1;

public interface ResourceFactory<P, V> {
  Object getSubResourceForEntity(P parent, KMutableProperty1<P, V> property, MetaData<P, V> meta);
}
