package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure14 {
  val property = Agile::visibleFor
}
