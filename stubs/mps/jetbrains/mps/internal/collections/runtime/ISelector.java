// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a mapping for ISequence.select.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
