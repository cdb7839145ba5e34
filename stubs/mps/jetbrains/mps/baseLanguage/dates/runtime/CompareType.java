// Stand-in for the MPS runtime (jetbrains.mps.baseLanguage.dates.runtime): the comparisons DateTimeOperations.compare makes.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  EQ, NE, LE
}
