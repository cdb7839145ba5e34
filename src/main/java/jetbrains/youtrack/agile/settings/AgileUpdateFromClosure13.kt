package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure13 {
  val property = Agile::visibleForProjectBased
}
