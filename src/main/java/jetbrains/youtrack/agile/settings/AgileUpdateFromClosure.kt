package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure {  
  val property = Agile::projects
}
