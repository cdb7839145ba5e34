// Stand-in for Xodus-DNQ (jetbrains.teamsys.dnq.runtime.txn): runs a closure in a transaction.
package jetbrains.teamsys.dnq.runtime.txn

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes

object _Txn {
    /** Runs the closure in the thread's session, or in a new one committed after it. */
    @JvmStatic
    fun run(closure: _FunctionTypes._void_P0_E0) {
        TransientEntityStoreImpl.INSTANCE.transactional { closure.invoke() }
    }
}
