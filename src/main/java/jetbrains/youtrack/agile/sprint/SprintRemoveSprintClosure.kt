/*
 * Runnable that, when run, removes each collected entity by wrapping it as a bundle element; an
 * empty list does nothing.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.exodus.entitystore.Entity

internal class SprintRemoveSprintClosure(val fieldValues: ArrayList<Entity>) : Runnable {

    override fun run() {
        fieldValues.forEach {
            BundleElement.wrap(it).doRemoveBundleElement()
        }
    }
}
