/*
 * Helpers for agile board live updates: they check whether a user may read an issue, turn entity
 * ids into wrapped issues or swimlane attribute values, decide issue access from an XdIssue, user
 * and optional lazy getters, and run an action in a transaction under a GAP context. The read
 * checks go through the issue's persistent class, while the XdIssue variant handles the draft and
 * no-project cases itself before delegating to IssueAccessUtil.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueAccessUtil
import jetbrains.charisma.persistent.IssueAccessUtil.GroupsGetter
import jetbrains.charisma.persistent.IssueAccessUtil.UsersGetter
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.getAsIssue
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.api.webr.transactionalInScope
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import webr.framework.controller.BeanContainer

/**
 * The receiver is the user; denied reads are logged at debug level with the user's login and the
 * issue id.
 */
fun Entity.canReadIssue(issue: Entity): Boolean {
  val result = (issue.asPersistentClass() as IssueImpl).isAccessible(
      Operation.READ,
      this,
      issue
  )
  if (!result) {
    liveUpdateLog.debug {
      "User ${this["login"]} has no permission to read issue ${issue.id}"
    }
  }
  return result
}

/**
 * Only Issue orders are checked, so any other DatabaseEntity counts as readable by every user.
 */
fun canReadOrder(user: Entity, order: DatabaseEntity): Boolean {
  return if (order is Issue) user.canReadIssue(order.entity) else true
}

/**
 * Entity types other than "Issue" and "AttributeValue" yield null, so callers must handle
 * unsupported ids.
 */
fun EntityId.wrap(store: TransientEntityStore): DatabaseEntity? {
  val entity = toTransientEntity(store)
  return when (entity.type) {
    "Issue" -> entity.getAsIssue()
    "AttributeValue" -> XodusDatabase.wrap(SwimlaneEntityAttributeValue::class.java, entity)
    else -> null
  }
}


fun XdIssue.isAccessible(operation: Operation, user: XdUser?, groupsGetter: (() -> Iterable<TransientEntity>)?, usersGetter: (() -> Iterable<Entity>)?, projectGetter: (() -> Entity)?): Boolean {
  // A null user is always denied.
  if (user == null) {
    return false
  }

  // A draft issue is accessible only to its draft owner.
  if (draftOwner != null && draftOwner != user) {
    return false
  }

  // A supplied projectGetter takes the place of the issue's own project.
  val projectEntity = if (projectGetter == null) project.entity else projectGetter()
  return if (projectEntity != null) {
    IssueAccessUtil.isAccessibleNonDraft(entity, operation, user.entity, groupsGetter?.let { GroupsGetter { it() } }, usersGetter?.let { UsersGetter { it() } }, projectEntity)
  } else {
    // With no project, only the reporter gets access, whatever the operation.
    user == reporter
  }

}

fun <T> BeanContainer.gapTransactionalInScope(action: () -> T): T {
  try {
    // The context is set before the transaction starts, and the finally block clears it even when
    // action throws.
    ContextProvider.setContext(GapContext())
    return transactionalInScope(this, action)
  } finally {
    ContextProvider.unsetContext()
  }
}
