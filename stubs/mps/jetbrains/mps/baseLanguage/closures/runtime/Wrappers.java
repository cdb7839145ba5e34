// Stand-in for the MPS runtime (jetbrains.mps.baseLanguage.closures.runtime): a mutable box for locals that closures change.
package jetbrains.mps.baseLanguage.closures.runtime;

public final class Wrappers {
  private Wrappers() {
  }

  public static class _T<T> {
    public T value;

    public _T(T value) {
      this.value = value;
    }
  }
}
