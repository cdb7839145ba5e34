// Stand-in for the YouTrack tracker's REST framework: an issue entity as a gap entity, for callers that ask by function.
@file:JvmName("IssueAccessors")

package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity

fun Entity.getAsIssue(): Issue = asIssue
