// Stand-in for the MPS runtime (jetbrains.mps.parser.runtime.prefixTree): selects the values to remove from a prefix tree.
package jetbrains.mps.parser.runtime.prefixTree;

public interface IPredicate<T> {
  boolean matches(T t);
}
