// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): one key-value pair of a MapSequence.
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  K key();

  V value();
}
