package jetbrains.youtrack.agile.settings

internal object AgileUpdateFromClosure19 {  
  val property = SwimlaneSettings::parent
}
