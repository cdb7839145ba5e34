/*
 * Serves an agile board's sprints as a REST collection whose elements can be read, created and
 * deleted. Creating a sprint runs the default creation first. If the board has a sprint sync
 * field, it then adds a value named after the sprint to each bundle of that field that can be
 * edited. When a previous sprint is supplied, its unresolved issues are moved into the new sprint.
 * Deleting one element goes through the collection's delete, which calls removeSprint on the
 * entity.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl
import jetbrains.charisma.customfields.complex.version.VersionBundleElement
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.rest.sprintIssuesService
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException

import kotlin.reflect.KMutableProperty1

import kotlinx.dnq.query.isNotEmpty

@Suppress("unused")
object SprintsResource : ChildEntitySequenceResourceFactory<Agile, Sprint>(Sprint::class.java) {
    override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, Collection<Sprint>>, meta: MetaData<Agile, Collection<Sprint>>): Any {
        return object : XodusChildEntitySequenceResource<Agile, Sprint>(parent, property, meta, targetType) {
            override fun getElementResource(element: Sprint): Any {
                return object : ChildEntitySequenceElementResource<Agile, Sprint>(element, this, meta),
                        DelegateBasedSubResourceGetter<Sprint> {
                    /**
                     * Fetches the current sprint and passes it to the enclosing collection's
                     * doDelete, so deleting an element and deleting from the collection share one
                     * path; it returns null because nothing is left to return.
                     */
                    override fun doDelete(): Sprint? {
                        val oldValue = doGet()
                        if (oldValue != null) {
                            resource.doDelete(oldValue)
                        }
                        return null
                    }
                }
            }

            override fun doCreate(entity: Sprint): Sprint {
                val sprint = super.doCreate(entity)

                // With no sync field set, the bundle step is skipped and only the issue move below
                // can run.
                val sprintSyncField = parent.sprintsSettings.sprintSyncField

                if (sprintSyncField != null) {
                    // The name is asserted non-null, so creating a sprint without a name throws
                    // here.
                    val sprintName = sprint.name!!
                    val valuesWithName = sprint.getFieldsForName(sprintName)
                    // Only add bundle elements when no field already holds a value with the sprint's name
                    if (!valuesWithName.isNotEmpty() && !sprint.getProjectFieldsWithNullValueForName(sprintName).any()) {
                        val bundles = sprint.getEditableBundles(sprintSyncField)
                        // If there is no editable bundle, the new value cannot go anywhere, so
                        // creation is refused with a forbidden error.
                        if (!bundles.any()) {
                            throw LocalizedForbiddenException("AgileSprintResource.cant_create_sprint")
                        }
                        val customFieldType = sprintSyncField.customFieldType
                        // Only single or multi version fields get a release date; other field
                        // types just get the named element.
                        val isVersion = customFieldType == multiVersionFieldType || customFieldType == singleVersionFieldType
                        bundles.forEach { bundle ->
                            val ci = DnqUtils.getPersistentClassInstance(bundle, "FieldBundle") as FieldBundleImpl
                            val element = ci.createElement(sprintName, bundle)
                            if (isVersion) {
                                val item = XodusDatabase.wrap(VersionBundleElement::class.java, element)
                                item.releaseDate = sprint.finish
                            }
                        }
                    }
                }
                // This runs only when the request supplied previousSprint. That reference is
                // resolved to the stored entity and wrapped again before its unresolved issues
                // move into the new sprint.
                if (entity.provides(Sprint::previousSprint)) {
                    val src = XodusDatabase.wrap(Sprint::class.java, (find(entity.previousSprint as DatabaseEntity) as Sprint).entity)

                    sprintIssuesService.moveUnresolvedIssues(src, sprint)
                }

                return sprint
            }

            /**
             * Removal goes through the sprint's own removeSprint instead of the default child
             * removal.
             */
            override fun doDelete(entity: Sprint) {
                entity.removeSprint()
            }
        }
    }
}
