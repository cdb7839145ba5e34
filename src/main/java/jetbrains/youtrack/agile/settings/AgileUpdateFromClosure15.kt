package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure15 {
  val property = Agile::visibleFor
}
