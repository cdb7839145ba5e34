package jetbrains.youtrack.agile.settings

/**
 * Reflective mutable reference to the [Agile.name] property.
 */
internal val AgileUpdateFromClosure8 = Agile::name
