package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure2 {  
  val property = Agile::projects
}
