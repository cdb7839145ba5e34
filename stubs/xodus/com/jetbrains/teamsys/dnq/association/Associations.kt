// Stand-in for Xodus-DNQ (com.jetbrains.teamsys.dnq.association): the legacy API to read and write properties and links, both ends kept in step.
package com.jetbrains.teamsys.dnq.association

import com.jetbrains.teamsys.dnq.database.EntityOperations
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.entitystore.Entity
import java.io.InputStream

/** Link changes; [opposite] is the link name at the target's end, kept in step (to-many there when [oppositeMany]). */
internal object Links {
    private fun Entity.impl() = this as TransientEntityImpl

    fun setToOne(source: Entity, name: String, target: Entity?, opposite: String?, oppositeMany: Boolean) {
        val old = source.impl().getLink(name)
        if (old == target) return
        if (old != null && opposite != null) old.removeLink(opposite, source)
        source.impl().setLink(name, target)
        if (target != null && opposite != null) attach(target.impl(), opposite, source, oppositeMany, name)
    }

    fun add(source: Entity, name: String, target: Entity, opposite: String?, oppositeMany: Boolean) {
        source.impl().addLink(name, target)
        if (opposite != null) attach(target.impl(), opposite, source, oppositeMany, name)
    }

    fun remove(source: Entity, name: String, target: Entity, opposite: String?) {
        source.impl().removeLink(name, target)
        if (opposite != null) target.impl().removeLink(opposite, source)
    }

    private fun attach(target: TransientEntityImpl, opposite: String, source: Entity, oppositeMany: Boolean, name: String) {
        if (oppositeMany) return target.addLink(opposite, source)
        target.getLink(opposite)?.let { previous -> if (previous != source) previous.removeLink(name, target) }
        target.setLink(opposite, source)
    }
}

object AssociationSemantics {
    @JvmStatic
    fun getToOne(entity: Entity?, name: String): Entity? = (entity as TransientEntityImpl?)?.getLink(name)

    @JvmStatic
    fun getToMany(entity: Entity?, name: String): Iterable<Entity> = (entity as TransientEntityImpl?)?.links(name)?.toList() ?: emptyList()

    @JvmStatic
    fun getToManySize(entity: Entity?, name: String): Int = getToMany(entity, name).count()
}

object PrimitiveAssociationSemantics {
    /** The property's value, or [defaultValue] when it is not set (false for an unset boolean, as the generated code unboxes it). */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(entity: Entity?, name: String, type: Class<T>, defaultValue: T?): T? =
        (entity?.getProperty(name) ?: defaultValue ?: false.takeIf { type == java.lang.Boolean::class.java }) as T?

    @JvmStatic
    fun get(entity: Entity?, name: String, defaultValue: Any?): Any? = entity?.getProperty(name) ?: defaultValue

    /** Sets the property (null deletes it) and returns the value. */
    @JvmStatic
    @JvmOverloads
    fun set(entity: Entity?, name: String, value: Any?, type: Class<*>? = null): Any? {
        (entity as TransientEntityImpl).setProperty(name, value as Comparable<*>?)
        return value
    }

    @JvmStatic
    fun getBlob(entity: Entity?, name: String): InputStream? = (entity as TransientEntityImpl?)?.getBlob(name)

    @JvmStatic
    fun setBlob(entity: Entity?, name: String, blob: InputStream?) = (entity as TransientEntityImpl).setBlob(name, blob)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(source: Entity?, name: String, target: Entity?) = Links.setToOne(source!!, name, target, null, false)

    @JvmStatic
    fun createToMany(source: Entity?, name: String, target: Entity?) = Links.add(source!!, name, target!!, null, false)

    @JvmStatic
    fun removeToMany(source: Entity?, name: String, target: Entity?) = Links.remove(source!!, name, target!!, null)

    @JvmStatic
    fun clearToMany(source: Entity?, name: String) = AssociationSemantics.getToMany(source, name).forEach { removeToMany(source, name, it) }
}

/** Parent-child links: the child is removed with its parent. */
object AggregationAssociationSemantics {
    @JvmStatic
    fun setManyToOne(parent: Entity?, parentToChildren: String, childToParent: String, child: Entity?) =
            Links.setToOne(child!!, childToParent, parent, parentToChildren, true)

    @JvmStatic
    fun createOneToMany(parent: Entity?, parentToChildren: String, childToParent: String, child: Entity?) =
            Links.add(parent!!, parentToChildren, child!!, childToParent, false)

    @JvmStatic
    fun setOneToOne(parent: Entity?, parentToChild: String, childToParent: String, child: Entity?) =
            Links.setToOne(parent!!, parentToChild, child, childToParent, false)

    /** Removes the children of the link. */
    @JvmStatic
    fun clearOneToMany(parent: Entity?, parentToChildren: String) = AssociationSemantics.getToMany(parent, parentToChildren).forEach { EntityOperations.remove(it) }
}

object UndirectedAssociationSemantics {
    @JvmStatic
    fun setOneToOne(source: Entity?, name: String, oppositeName: String, target: Entity?) =
            Links.setToOne(source!!, name, target, oppositeName, false)

    @JvmStatic
    fun clearOneToMany(source: Entity?, name: String, oppositeName: String) =
            AssociationSemantics.getToMany(source, name).forEach { Links.remove(source!!, name, it, oppositeName) }
}
