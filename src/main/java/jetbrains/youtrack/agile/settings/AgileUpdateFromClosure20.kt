package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure20 {
  val property = Agile::reportSettings
}
