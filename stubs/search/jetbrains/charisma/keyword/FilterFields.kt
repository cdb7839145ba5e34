// Stand-in for the YouTrack tracker's search and commands: search fields as REST entities (filter fields) and the links that store them.
@file:Suppress("INAPPLICABLE_JVM_NAME")

package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty

/** A search field served as a REST entity: `{"id": ...}` in requests; [find] resolves such a request entity to the field. */
open class FilterField(baseField: IField? = null) : jetbrains.gap.resource.Entity() {
    private val resolved = baseField

    val baseField: IField get() = resolved ?: throw IllegalStateException("Filter field $id is not resolved")

    /** Subclasses override either the property or the function (both occur); callers use the property. */
    @get:JvmName("id")
    open val id: String get() = gapProvided?.get("id") as String? ?: getId()
    @JvmName("idFunction")
    open fun getId(): String = baseField.customFieldPrototype?.toIdString() ?: baseField.presentation

    open fun find(): FilterField {
        val id = id
        for (aware in filterFieldAwares) aware.find(id)?.let { return aware.wrap(it) }
        throw BadRequestException("Unknown field $id")
    }

    override fun equals(other: Any?) = other is FilterField && other.resolved != null && other.resolved == resolved

    override fun hashCode() = resolved?.hashCode() ?: 0
}

/** A predefined field (e.g. project) served as a REST entity. */
class PredefinedFilterField(baseField: IField? = null) : FilterField(baseField)

/** Finds, stores and wraps the search fields of one kind (predefined, custom, boards...). */
interface FilterFieldAware {
    /** The name of the kind in requests for the accessible fields. */
    fun getTypeWildCard(): String
    fun find(id: String): IField?
    fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField>
    /** The field stored in [linkName] of [entity], if it is one of this kind. */
    fun getFilterField(entity: Entity, linkName: String): IField?
    fun setFilterField(entity: Entity, linkName: String, field: IField?)
    fun matches(field: IField): Boolean
    fun wrap(field: IField): FilterField
}

/** The [FilterFieldAware] beans (bean "filterFieldAwares"), the tracker's first. */
class FilterFieldAwares(awares: List<FilterFieldAware>) {
    val all = awares.sortedBy { if (it is PredefinedFilterFieldAware) 0 else if (it is CustomFilterFieldAware) 1 else 2 }
}

val filterFieldAwares: List<FilterFieldAware> get() = (ServiceLocator.getBean("filterFieldAwares") as FilterFieldAwares).all

val predefinedFilterFieldAware: FilterFieldAware get() = ServiceLocator.getBean("predefinedFilterFieldAware") as FilterFieldAware

/** The predefined fields, stored by name in a string property. */
class PredefinedFilterFieldAware : FilterFieldAware {
    override fun getTypeWildCard() = "predefined"
    override fun find(id: String) = predefinedFieldService.findPredefinedField(id)
    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> =
        if (getTypeWildCard() in types) predefinedFieldService.fields else emptyList()
    override fun getFilterField(entity: Entity, linkName: String) = (entity.getProperty(linkName) as String?)?.let { find(it) }
    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        PrimitiveAssociationSemantics.set(entity, linkName, field?.presentation)
    }
    override fun matches(field: IField) = predefinedFieldService.fields.contains(field)
    override fun wrap(field: IField) = PredefinedFilterField(field)
}

/**
 * A [FilterField] property of a settings entity (delegate): a predefined field is stored by name in the string
 * property [predefinedName], any other in the link [name] to its entity (a custom field prototype, a board...).
 */
class FilterFieldLink(private val predefinedName: String? = null, private val name: String) : Delegate<Any?, FilterField>() {
    override fun get(thisRef: Any?, property: KProperty<*>): FilterField? {
        val entity = (thisRef as DatabaseEntity).entity
        if (predefinedName != null) predefinedFilterFieldAware.getFilterField(entity, predefinedName)?.let { return PredefinedFilterField(it) }
        if (AssociationSemantics.getToOne(entity, name) == null) return null
        for (aware in filterFieldAwares - predefinedFilterFieldAware) aware.getFilterField(entity, name)?.let { return aware.wrap(it) }
        return null
    }

    override fun set(thisRef: Any?, property: KProperty<*>, value: FilterField?) {
        val entity = (thisRef as DatabaseEntity).entity
        val field = value?.baseField
        if (predefinedName != null) PrimitiveAssociationSemantics.set(entity, predefinedName, null)
        DirectedAssociationSemantics.setToOne(entity, name, null)
        if (field == null) return
        val aware = filterFieldAwares.firstOrNull { it.matches(field) } ?: throw BadRequestException("Field ${field.presentation} can't be stored")
        aware.setFilterField(entity, if (aware === predefinedFilterFieldAware) predefinedName ?: name else name, field)
    }
}

/** The entity with this id string ("type-local id") in the current transaction, or null. */
fun String.findEntityById(): Entity? = transientEntityStore.threadSession?.let { session ->
    runCatching { session.getEntity(session.toEntityId(this)) }.getOrNull()
}
