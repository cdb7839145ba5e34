/*
 * Adds per-project colors to a color coding. The projectColors link is served through a
 * ProjectColorCollection and ProjectColorsResourceFactory, and updateFrom copies that collection
 * from the incoming entity. A new coding whose input has no project colors first gets default
 * colors paired with its agile's projects.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.persistence.XdProjectBasedColorCoding
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class ProjectBasedColorCoding : ColorCoding() {

    override val xdEntity: XdProjectBasedColorCoding
        get() = entity.toXd<XdProjectBasedColorCoding>()

    companion object {

        val DEFAULT_PROJECT_COLORS = arrayOf(10, 20, 4, 11, 28, 13, 12, 2, 27, 9)
    }

    open var projectColors: MutableCollection<ProjectColor> by delegate {
        OneWayDelegateImpl<ProjectBasedColorCoding, ProjectColor>(
                { source: ProjectBasedColorCoding, _: String, _: KClass<out ProjectColor> -> ProjectColorCollection(source) },
                ProjectColor::class,
                LinkMetaData(resourceFactory = ProjectColorsResourceFactory()))
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (entity.isNew && !(that.provides(ProjectBasedColorCoding::projectColors))) {
            applyDefaultProjectColors()
        }
        applyCollection(that, ProjectBasedColorCoding::projectColors) { it.projectColors.map { it.find() } }
    }

    fun applyDefaultProjectColors() {
        // zip stops at the shorter side, so only the first ten projects get a default color; with
        // three projects they get styles 10, 20 and 4. agile!! throws if no agile is set.
        DEFAULT_PROJECT_COLORS.zip(agile!!.projects).forEach { (color, project) ->
            projectColors.add(ProjectColor(project, FieldStyle(color)))
        }
    }
}
