/*
 * Presents a board's per-project color settings as a mutable collection that holds no elements
 * itself. Each read rebuilds ProjectColor elements from the stored settings map, and each write
 * goes straight to the settings store. Removing a color sets that project's color id to 0, so the
 * number of entries never drops, and the bulk methods return true whatever changed.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase

class ProjectColorCollection(val parent: ProjectBasedColorCoding) : MutableCollection<ProjectColor> {
    override fun add(element: ProjectColor): Boolean {
        // The style id must parse as an integer or parseInt throws; returns true even when the
        // project already had this color.
        ProjectBasedColorCodingImpl.setProjectColorSettings(parent.agile!!.entity, element.project!!.entity, Integer.parseInt(element.color!!.id))
        return true
    }

    override fun addAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach { add(it) }
        return true
    }

    override fun clear() {
        // Resets every project on the board to color 0 rather than deleting its entry.
        parent.agile!!.projects.forEach { ProjectBasedColorCodingImpl.setProjectColorSettings(parent.agile!!.entity, it.entity, 0) }
    }

    /**
     * Iterates a snapshot built when iterator() is called; removal through the iterator is
     * unsupported.
     */
    override fun iterator(): MutableIterator<ProjectColor> {
        val sourceIterator = projectColorCollection.iterator()
        return object : MutableIterator<ProjectColor> {
            override fun hasNext() = sourceIterator.hasNext()

            override fun next() = sourceIterator.next()

            override fun remove(): Nothing {
                throw UnsupportedOperationException()
            }
        }
    }

    private val projectColorCollection: Collection<ProjectColor>
        get() = ProjectBasedColorCodingImpl.getProjectColorSettings(parent.agile!!.entity).map {
            ProjectColor(XodusDatabase.wrap(Project::class.java, it.key), FieldStyle(it.value))
        }

    // A color id of 0 marks a project without an assigned color
    override fun remove(element: ProjectColor): Boolean = add(ProjectColor(element.project, FieldStyle(0)))

    override fun removeAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach { remove(it) }
        return true
    }

    override fun retainAll(elements: Collection<ProjectColor>) = true

    /**
     * Counts all board projects, colored or not, so it can differ from how many elements the
     * iterator yields.
     */
    override val size: Int
        get() = parent.agile?.projects?.size ?: 0

    override fun contains(element: ProjectColor) = projectColorCollection.find { it.project!!.id == element.project!!.id }?.color!!.id != "0"
    override fun containsAll(elements: Collection<ProjectColor>) = elements.all { contains(it) }
    /**
     * True when there are no stored settings or every stored color id is 0.
     */
    override fun isEmpty() = projectColorCollection.all { it.color!!.id == "0" }
}
