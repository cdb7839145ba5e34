/*
 * Exposes the Agile sprints property reference so it can be passed around as a value.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.settings.Agile

internal val SprintAgileClosure2 = Agile::sprints
