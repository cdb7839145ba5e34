package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure6 {
  val property = Agile::owner
}
