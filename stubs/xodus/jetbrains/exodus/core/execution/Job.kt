// Stand-in for Xodus (jetbrains.exodus.core.execution): a unit of work for a job processor.
package jetbrains.exodus.core.execution

abstract class Job {
    abstract fun execute()
}
