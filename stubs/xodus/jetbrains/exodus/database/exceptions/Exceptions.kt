// Stand-in for Xodus-DNQ (jetbrains.exodus.database.exceptions): constraint violations found when a session is flushed.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityStoreException

class UserConstraintValidationException @JvmOverloads constructor(message: String, val entity: TransientEntity? = null) : RuntimeException(message)

/** Thrown by a flush that breaks a constraint; the session's changes are rolled back. Its message is the violation's. */
class ConstraintsValidationException(cause: UserConstraintValidationException) : EntityStoreException(cause.message ?: "", cause)
