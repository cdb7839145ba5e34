/*
 * Wraps a persistence board status and exposes its validity, pending jobs, warnings and errors
 * under the fixed id "boardStatus".
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity

/**
 * Represents the status of an agile-board.
 */
class AgileStatus(private val status: jetbrains.youtrack.agile.common.persistence.AgileStatus? = null) : Entity() {
    fun getId() = "boardStatus"

    /**
     * Each getter needs a non-null status passed in.
     */
    val valid: Boolean
        get() = status!!.isValid
    val hasJobs: Boolean
        get() = status!!.hasJobs
    val warnings: List<String>
        get() = status!!.warnings
    val errors: List<String>
        get() = status!!.errors
}
