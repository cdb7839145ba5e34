// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): a one-to-many mapping for ISequence.translate.
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T it);
}
