package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure11 {
  val property = ColorCoding::agile
}
