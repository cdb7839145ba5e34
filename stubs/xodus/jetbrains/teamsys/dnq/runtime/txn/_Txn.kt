// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.txn): runs a closure in a transaction.
package jetbrains.teamsys.dnq.runtime.txn

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

object _Txn {
    /** Runs the closure's invoke() in the thread's session, or in a new one committed after it. */
    @JvmStatic
    fun run(closure: Any) {
        TransientEntityStoreImpl.INSTANCE.transactional { closure.javaClass.getMethod("invoke").invoke(closure) }
    }
}
