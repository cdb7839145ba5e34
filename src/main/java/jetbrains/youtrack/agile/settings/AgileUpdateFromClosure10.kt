package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure10 {
  val property = Agile::colorCoding
}
