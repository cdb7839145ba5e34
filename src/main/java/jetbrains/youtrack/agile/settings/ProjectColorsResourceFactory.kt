/*
 * Builds the REST sub-resource for a board's project colors. The sequence resource resolves
 * created elements through ProjectColor.find() and refuses deletion. Each element resource
 * supports replace and remove by rewriting the parent's collection property, and both operations
 * pass through the board's access check first.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

class ProjectColorsResourceFactory : ResourceFactory<ProjectBasedColorCoding, Collection<ProjectColor>> {
    override fun getSubResourceForEntity(parent: ProjectBasedColorCoding, property: KMutableProperty1<ProjectBasedColorCoding, Collection<ProjectColor>>, meta: MetaData<ProjectBasedColorCoding, Collection<ProjectColor>>): Any =
            object : ChildEntitySequenceResource<ProjectBasedColorCoding, ProjectColor>(parent, property, meta) {
                override fun doCreate(entity: ProjectColor) = entity.find()

                // Deleting through the sequence is unsupported; removal is handled by the element
                // resource below.
                override fun doDelete(entity: ProjectColor) {
                    throw UnsupportedOperationException()
                }

                override fun getElementResource(element: ProjectColor): Any = object : ReadOnlyEntity<ProjectColor>(element), EntityReplacer<ProjectColor>, EntityRemover<ProjectColor> {
                    // Resets the old element's project to color 0, then stores a non-null value's
                    // color on its resolved project. For example, replacing project A's color 3
                    // with A's color 5 writes 0 and then 5. Returns the value as given, not the
                    // resolved copy.
                    override fun doSet(value: ProjectColor?): ProjectColor? {
                        val propValue = property.get(parent) as MutableCollection<ProjectColor>
                        propValue.remove(element)
                        if (value != null) {
                            propValue.add(value.find())
                        }
                        return value
                    }

                    override fun assertReplaceAccess() {
                        assertAccess()
                    }

                    // Both replace and delete defer to the board's own access assertion.
                    fun assertAccess() {
                        parent.agile!!.assertAccess()
                    }

                    override fun assertDeleteAccess() {
                        assertAccess()
                    }

                    override val baseType: KClass<out ProjectColor>
                        get() = ProjectColor::class
                }
            }
}
