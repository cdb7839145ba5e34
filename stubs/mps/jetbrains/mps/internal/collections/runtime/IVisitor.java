// Stand-in for the MPS runtime (jetbrains.mps.internal.collections.runtime): an action for ISequence.visitAll.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
