// Stand-in for the YouTrack tracker's REST framework: a property delegate of a gap entity.
package jetbrains.gap.resource.metadata;

import jetbrains.gap.resource.components.ReadOnlyResourceFactory;
import jetbrains.gap.resource.components.ResourceFactory;

import jetbrains.gap.resource.Entity;
import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

/**
 * Base of the delegates behind gap entity properties. Declared in Java so that the properties and the overriding
 * delegates may choose nullability (and collection mutability) freely. A request body (POJO) entity keeps its values
 * in a map: then the delegate reads and writes that map instead of the store.
 */
public abstract class Delegate<R, T> {
  public MetaData<?, ?> meta;
  public Function2<Object, Object, Boolean> filter;

  protected Delegate(MetaData<?, ?> meta) {
    this.meta = meta == null ? new MetaData<>(null, null) : meta;
  }

  protected Delegate() {
    this(null);
  }

  /** The stored name of the property: the one given by `by`/metadata or the Kotlin property name. */
  public String name(KProperty<?> property) {
    return meta.name != null ? meta.name : property.getName();
  }

  public Delegate<R, T> by(String name) {
    meta.name = name;
    return this;
  }

  public Delegate<R, T> resource(ResourceFactory<?, ?> factory) {
    meta.resourceFactory = factory;
    return this;
  }

  public Delegate<R, T> resource(ReadOnlyResourceFactory<?, ?> factory) {
    meta.resourceFactory = factory;
    return this;
  }

  @SuppressWarnings("unchecked")
  public Delegate<R, T> filter(Function2<? super R, Object, Boolean> filter) {
    this.filter = (Function2<Object, Object, Boolean>) filter;
    return this;
  }

  /** The sub-resource factory, the own one or the one of the delegate this one wraps. */
  public Object getResourceFactory() {
    return meta.resourceFactory;
  }

  @SuppressWarnings("unchecked")
  public T getValue(R thisRef, KProperty<?> property) {
    Entity e = thisRef instanceof Entity ? (Entity) thisRef : null;
    if (e != null && e.gapProvided != null) return (T) Pojos.pojoValue(e, property);
    return get(thisRef, property);
  }

  public void setValue(R thisRef, KProperty<?> property, T value) {
    Entity e = thisRef instanceof Entity ? (Entity) thisRef : null;
    if (e != null && e.gapProvided != null) e.gapProvided.put(property.getName(), value);
    else set(thisRef, property, value);
  }

  protected T get(R thisRef, KProperty<?> property) {
    throw new UnsupportedOperationException(property.getName());
  }

  protected void set(R thisRef, KProperty<?> property, T value) {
    throw new UnsupportedOperationException("Property " + property.getName() + " is read-only");
  }
}
