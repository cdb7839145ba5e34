package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure18 {
  val property = SwimlaneSettings::id
}
