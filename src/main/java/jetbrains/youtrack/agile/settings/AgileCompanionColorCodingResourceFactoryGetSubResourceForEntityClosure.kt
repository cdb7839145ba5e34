/*
 * Serves one agile board's color coding as a REST child resource that can create, delete and look
 * up sub-resources. ChildEntity receives the entity along with the parent property and metadata,
 * while this class keeps the owning board for use during creation. Each override names a supertype
 * with super<...> to pick which implementation runs.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntity
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.XodusEntityCreator
import jetbrains.youtrack.gaprest.db.resource.XodusEntityDeleter
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import kotlin.reflect.KMutableProperty1

class AgileCompanionColorCodingResourceFactoryGetSubResourceForEntityClosure(private val parent: Agile,
                                  private val property: KMutableProperty1<Agile, ColorCoding?>, private val meta: MetaData<Agile, ColorCoding>, entity: Entity,
                                  parentProperty: KMutableProperty1<Agile, ColorCoding?>, parentMeta: MetaData<Agile, ColorCoding>) :
        ChildEntity<Agile, ColorCoding>(entity, parentProperty, parentMeta),
        DelegateBasedSubResourceGetter<ColorCoding>,
        XodusEntityCreator<ColorCoding>,
        XodusEntityDeleter<ColorCoding> {

    // New color codings are attached to the agile board owning this resource
    override fun create(clazz: Class<out ColorCoding>, vararg args: Any): ColorCoding {
        // The entity is created first, so it exists before its board link is set.
        val createdEntity = super<XodusEntityCreator>.create(clazz, *args)
        // Setting agile to parent ties the new color coding to this board before it is returned to
        // the caller.
        createdEntity.agile = parent
        return createdEntity
    }

    override fun doDelete(entity: ColorCoding) {
        super<XodusEntityDeleter>.doDelete(entity)
    }


    override fun doGetSubResource(path: String): Any = super<DelegateBasedSubResourceGetter>.doGetSubResource(path)

    /**
     * JAX-RS routes a single path segment under this resource here, binding it to path.
     */
    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any = super<DelegateBasedSubResourceGetter>.getSubResource(path)
}
