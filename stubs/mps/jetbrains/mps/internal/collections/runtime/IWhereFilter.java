// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a filter for ISequence.where.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
