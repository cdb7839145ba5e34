// Stand-in for the YouTrack tracker: permission checks of a user.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission

/** Whether the user holds the permission globally. */
fun Entity.hasPermission(permission: Permission): Boolean = security.hasPermission(this, permission, null)

fun hasPermissionInProject(user: Entity?, permission: Permission, project: Entity): Boolean = security.hasPermission(user, permission, project)
