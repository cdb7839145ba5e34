package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure17 {
  val property = Agile::swimlaneSettings
}
