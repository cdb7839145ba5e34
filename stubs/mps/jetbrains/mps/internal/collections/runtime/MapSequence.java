// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a map that is also a sequence of key-value mappings; changes go to the wrapped map.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements ISequence<IMapping<K, V>> {
  private final Map<K, V> map;

  private MapSequence(Map<K, V> map) {
    this.map = map;
  }

  public static <K, V> MapSequence<K, V> fromMap(Map<K, V> map) {
    return map instanceof MapSequence ? (MapSequence<K, V>) map : new MapSequence<K, V>(map);
  }

  private record Mapping<K, V>(K key, V value) implements IMapping<K, V> {
  }

  public Iterator<IMapping<K, V>> iterator() {
    Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
    return new Iterator<IMapping<K, V>>() {
      public boolean hasNext() {
        return entries.hasNext();
      }

      public IMapping<K, V> next() {
        Map.Entry<K, V> e = entries.next();
        return new Mapping<K, V>(e.getKey(), e.getValue());
      }
    };
  }

  public V removeKey(K key) {
    return map.remove(key);
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public V get(Object key) {
    return map.get(key);
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }
}
