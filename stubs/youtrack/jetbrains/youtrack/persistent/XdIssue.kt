// Stand-in for the YouTrack tracker: projects, issues (with drafts, links and parent/subtask), issue link types, saved queries and the application's metadata.
package jetbrains.youtrack.persistent

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.charisma.persistent.security
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A place issues are collected in: a project or a saved query. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer) {
        fun findByShortName(shortName: String): XdProject? =
            all().asSequence().firstOrNull { it.shortName.equals(shortName, ignoreCase = true) }
    }

    var shortName by xdRequiredStringProp()
    var archived by xdBooleanProp()
    /** The number the next reported issue of the project gets. */
    var lastIssueNumber by xdLongProp()

    val issues: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::project eq this)

    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean =
        security.isProjectAccessible(operation, user.entity, entity)
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var project by xdLink1(XdProject)
    /** The number in the project, set when the issue is reported; drafts have none. */
    var numberInProject by xdNullableLongProp()
    var summary by xdStringProp()
    var description by xdStringProp()
    var reporter by xdLink0_1(XdUser)
    /** The owner of a draft (an issue not reported yet). */
    var draftOwner by xdLink0_1(XdUser)
    var created by xdLongProp()
    var resolved by xdNullableLongProp()

    val entityLocalId: Long get() = entityId.localId
    val isReported: Boolean get() = numberInProject != null
    val isResolved: Boolean get() = resolved != null
    val idReadable: String get() = numberInProject?.let { "${project.shortName}-$it" } ?: "${project.shortName}-draft-${entity.id}"

    /** True when the issue gets reported in the current transaction (a number, once given, never changes). */
    val becomesReported: Boolean get() = isReported && (isNew || hasChanges(XdIssue::numberInProject))

    /** Makes a draft a reported issue of its project: gives it the project's next number. */
    fun report(reporter: XdUser) {
        if (isReported) return
        project.lastIssueNumber += 1
        numberInProject = project.lastIssueNumber
        this.reporter = reporter
        draftOwner = null
        if (created == 0L) created = System.currentTimeMillis()
    }

    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()): Boolean =
        security.isIssueAccessible(operation, user.entity, entity)
}

/** The issue with the readable id (DEMO-1) that the user may read; 404 when there is none. */
fun XdIssue.Companion.findReadable(idReadable: String): XdIssue =
    all().asSequence().firstOrNull { it.idReadable == idReadable && it.isAccessible(Operation.READ) } ?: throw javax.ws.rs.NotFoundException("No issue $idReadable")

/** The parent issue (through the "Subtask" link type), if any. */
val XdIssue.parent: XdIssue? get() = issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().getTargetToSource(this).firstOrNull()

/** The subtasks of the issue (through the "Subtask" link type). */
val XdIssue.subtasks: List<XdIssue> get() = issueLinkTypeAux.subtask.toXd<XdIssueLinkPrototype>().getSourceToTarget(this)

/** A type of issue links: each link is kept as two entity links between the issues, one each way. */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    /** Name of the link from source to target (e.g. "parent for"). */
    var sourceToTargetAssociationName by xdRequiredStringProp()
    /** Name of the link from target back to source (e.g. "subtask of"). */
    var targetToSourceAssociationName by xdRequiredStringProp()

    fun link(source: XdIssue, target: XdIssue) {
        addToManyLink(source.entity, sourceToTargetAssociationName, target.entity)
        addToManyLink(target.entity, targetToSourceAssociationName, source.entity)
    }

    fun unlink(source: XdIssue, target: XdIssue) {
        DirectedAssociationSemantics.removeToMany(source.entity, sourceToTargetAssociationName, target.entity)
        DirectedAssociationSemantics.removeToMany(target.entity, targetToSourceAssociationName, source.entity)
    }

    fun getSourceToTarget(source: XdIssue): List<XdIssue> =
        AssociationSemantics.getToMany(source.entity, sourceToTargetAssociationName).map { it.toXd<XdIssue>() }

    fun getTargetToSource(target: XdIssue): List<XdIssue> =
        AssociationSemantics.getToMany(target.entity, targetToSourceAssociationName).map { it.toXd<XdIssue>() }
}

/** A named search of a user. */
class XdSavedQuery(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer)

    var query by xdStringProp()
    var owner by xdLink1(XdUser)
}

/** The application's metadata: which data refactorings (migrations) were applied. */
class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer)

    /** Names of the applied refactorings, one a line. */
    var appliedRefactorings by xdStringProp()

    fun isApplied(name: String) = appliedRefactorings.orEmpty().lines().contains(name)

    fun saveAsApplied(name: String) {
        if (!isApplied(name)) appliedRefactorings = (appliedRefactorings?.let { "$it\n" } ?: "") + name
    }
}
