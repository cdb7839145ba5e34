package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure22 {
  val property = Agile::sprintsSettings
}
