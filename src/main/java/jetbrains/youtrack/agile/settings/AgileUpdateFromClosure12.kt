package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure12 {
  val property = Agile::visibleForProjectBased
}
