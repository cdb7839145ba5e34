/*
 * Pairs a project with a color style, exposes both through read-only delegates, and uses the
 * project's id as the element id.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.util.find

class ProjectColor(
    @field:JsonIgnore var _project: Project? = null,
    @field:JsonIgnore var _color: FieldStyle = FieldStyle()
) : DelegateProvider<ProjectColor>() {
    val project: Project? by readOnlyDelegate { _project }
    val color: FieldStyle? by readOnlyDelegate { _color }

    override val id: String
        get() = _project!!.id

    /**
     * Project and color must both be non-null; the color is kept and the project is replaced by
     * its find() result.
     */
    fun find(): ProjectColor = ProjectColor(project!!.find(), color!!)
}
