/*
 * Lets an entity listener register or unregister itself as a local listener for the entity type it
 * exposes, through add and remove.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.main.addLocalListener
import jetbrains.charisma.main.removeLocalListener
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

interface AgileEntityListener<T : XdEntity> : XdEntityListener<T> {
    val entityType: XdEntityType<T>

    fun add() {
        // The cast to the XdEntity form is erased at runtime, so nothing checks it here.
        addLocalListener(entityType, this as XdEntityListener<XdEntity>);
    }

    fun remove() {
        removeLocalListener(entityType, this as XdEntityListener<XdEntity>);
    }

}
