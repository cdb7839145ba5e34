package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure21 {
  val property = Agile::columnSettings
}
