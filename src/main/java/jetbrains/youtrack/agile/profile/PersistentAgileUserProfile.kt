/*
 * Adapts a stored agile user profile entity to the AgileUserProfile interface, so board code reads
 * and changes per-user board settings through one object. Display settings, collapsed columns and
 * the last visited board read and write the entity directly. Recorded visits are stored as one
 * record per board that links that board to a sprint, and reading them yields the sprints.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfileSprint
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct

/**
 * Holds no state of its own; every member reads or changes the wrapped profile entity.
 */
class PersistentAgileUserProfile(private val profile: XdAgileUserProfile) : AgileUserProfile {

  override val owner: XdUser get() = profile.owner

  override var detailLevel: Int
    set(value) {profile.detailLevel = value}
    get() = profile.detailLevel

  override var isTVMode: Boolean
    set(value) {profile.isTVMode = value}
    get() = profile.isTVMode

  override var extendedColorCoding: Boolean
    set(value) {profile.extendedColorCoding = value}
    get() = profile.extendedColorCoding

  override var showTagsOnCards: Boolean
    set(value) {profile.showTagsOnCards = value}
    get() = profile.showTagsOnCards

  override var showCommentCount: Boolean
    set(value) {profile.showCommentCount = value}
    get() = profile.showCommentCount

  override var additionalFieldsToShow: Int
    set(value) {profile.additionalFieldsToShow = value}
    get() = profile.additionalFieldsToShow

  override val collapsedColumns: XdQuery<XdAgileColumn> get() = profile.collapsedColumns

  /**
   * Each stored record pairs a board with a sprint; mapDistinct returns each sprint once even if
   * several records point at it.
   */
  override val visitedSprints: XdQuery<XdSprint> get() = profile.visitedSprints.mapDistinct { it.sprint }

  override val lastVisitedAgile: XdAgile? get() = profile.lastVisitedAgile

  /**
   * Changes the entity right away in the current context, unlike addLastVisitedSprint, which waits
   * for its queued job.
   */
  override fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean) {
    if (collapsed) {
      profile.collapsedColumns.add(column)
    } else {
      profile.collapsedColumns.remove(column)
    }
  }

  /**
   * Passes the lookup to the entity's own per-board lookup.
   */
  override fun getLastVisitedSprint(agile: XdAgile): XdSprint? {
    return profile.getLastVisitedSprint(agile)
  }

  override fun addLastVisitedSprint(sprint: XdSprint) {
    // Profile changes are committed later, in a separate transaction of a queued job; skipped when the environment is read-only.
    val agile = sprint.agile
    userActionJobProcessor.queue(object : Job() {
      override fun execute() {
        if (persistentDataEnvironment.environmentConfig.envIsReadonly) return

        DnqUtils.getTransientStore().transactional {
          // Keeps one record per board: if board A already has a record pointing at sprint S1 and
          // the user opens S2 of A, the record is changed to S2 and no second record is added.
          var agileSprint = profile.visitedSprints.filter { it.agile.eq(agile) }.firstOrNull()
          if (agileSprint == null) {
            agileSprint = XdAgileUserProfileSprint.new(sprint)
            profile.visitedSprints.add(agileSprint)
          } else {
            agileSprint.sprint = sprint
          }
          // Set in both branches, so the board of the latest recorded sprint becomes the last
          // visited board.
          profile.lastVisitedAgile = agile
        }
      }
    })
  }
}
