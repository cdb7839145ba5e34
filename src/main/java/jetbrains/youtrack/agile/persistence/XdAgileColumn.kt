/*
 * Persists one agile board column: its order, its parent board, the field values that place issues
 * in it and an optional WIP limit. Collapse state and per-issue field values are handled by
 * mpsType, and collapse state is keyed by a user, which defaults to the logged-in one.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren1_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp

class XdAgileColumn(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<AgileColumnImpl, XdAgileColumn>()

    var ordinal by xdRequiredIntProp()

    @Deprecated(message = "use something else")
    var colorIndex by xdRequiredIntProp()

    var agile: XdAgile by xdParent(XdAgile::columnSettings)

    /**
     * xdChildren1_N requires each column to keep at least one field value.
     */
    val fieldValues by xdChildren1_N(XdAgileColumnFieldValue::column)

    var wipLimit by xdChild0_1(XdWipLimit::column)

    /**
     * True only when the board's state prototype has the single-state type and every field value
     * is resolved; a null prototype fails the type check and gives false.
     */
    val isResolved: Boolean get() {
        val statePrototype = agile.statePrototype
        if (statePrototype?.type != singleStateFieldType) return false
        return fieldValues.asIterable().all { it.isResolved }
    }

    val allPresentations: List<String> get() = fieldValues.asIterable().map { it.presentation }

    fun isCollapsed(user: XdUser = loggedInUser.toXd()): Boolean {
        return mpsType.getCollapsed(user.entity, entity)
    }

    fun setCollapsed(value: Boolean, user: XdUser = loggedInUser.toXd()) {
        mpsType.setCollapsed(user.entity, value, entity)
    }

    /**
     * Each entity mpsType returns is wrapped as an XdField, giving an eagerly built list.
     */
    fun getValuesForIssueProject(issue: XdIssue): Iterable<XdField> {
        return mpsType.getFieldValues(issue.entity, entity)
            .map { it.toXd<XdField>() }
    }
}
