package jetbrains.youtrack.agile.common.persistence

// Whether a board is usable, with the warnings and errors found in its settings (see AgileImpl.getStatus)
class AgileStatus(val isValid: Boolean, val hasJobs: Boolean, val warnings: List<String>, val errors: List<String>)
