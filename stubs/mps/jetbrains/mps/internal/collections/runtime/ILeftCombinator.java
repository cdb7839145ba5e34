// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): an accumulator for ISequence.foldLeft.
package jetbrains.mps.internal.collections.runtime;

public interface ILeftCombinator<T, S> {
  S combine(S s, T it);
}
