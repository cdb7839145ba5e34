/*
 * Lazily maps issues to their local entity ids, reading each issue only when its id is requested.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.persistent.Issue

class SprintListenerContainerGetLeadingIdsInlinedMapLazyClosure(private val receiver: Iterable<Issue>) : Iterable<Long> {

    override fun iterator(): Iterator<Long> {
        return object : Iterator<Long> {
            /**
             * Each iterator() call opens a fresh pass over receiver.
             */
            private val itr = receiver.iterator()
            override fun next(): Long {
                val issue = itr.next()
                return issue.entityLocalId
            }

            override fun hasNext(): Boolean {
                return itr.hasNext()
            }
        }
    }
}
