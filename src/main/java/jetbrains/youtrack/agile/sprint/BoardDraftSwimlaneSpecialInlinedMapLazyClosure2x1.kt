/*
 * Each iterator call opens a fresh source iterator, so the result can be iterated repeatedly
 * without building a list.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue


// Lazily wraps each XdIssue of the source as an Issue while iterating.
class BoardDraftSwimlaneSpecialInlinedMapLazyClosure2x1(private val source: Iterable<XdIssue>) : Iterable<Issue> {

    override fun iterator(): Iterator<Issue> {
        return object : Iterator<Issue> {
            private val itr = source.iterator()

            override fun next(): Issue {
                // Delegates straight to the source iterator, so next past the end fails exactly as
                // the source's next does.
                val item = itr.next()
                return XodusDatabase.wrap(Issue::class.java, item.entity)
            }

            override fun hasNext(): Boolean = itr.hasNext()
        }
    }
}
