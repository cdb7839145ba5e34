/*
 * Base for custom field usages tied to an optional agile board, adding the board's permissions to
 * the access and update checks.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldUsage
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission

abstract class CustomFieldAgileUsage(customField: CustomField? = null, open val agile: Agile? = null)
  : CustomFieldUsage(customField) {

  override fun canAccess(): Boolean {
    // The base check must pass. A null board compares as not false, so it passes, and an
    // inaccessible board is overridden by app-wide admin read permission.
    return super.canAccess() && (agile?.canAccess() != false || loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
  }

  /**
   * With no board, updating is allowed.
   */
  open fun canUpdate() = agile?.canUpdate() ?: true

  @Suppress("unused")
  // no-op by default, subclasses may override
  open fun remove() {
  }

}
