/*
 * Names six specific kinds of considered event member, plus OTHER.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

enum class ConsideredEventMember {
  PROJECT,
  SPRINT,
  PERMITTED_GROUP,
  PERMITTED_USER,
  SPRINT_CUSTOM_FIELD,
  PARENT,
  OTHER
}
