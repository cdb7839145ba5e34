/*
 * Turns a sprint's report property into a read-only resource wrapper that can have sub-resources,
 * and yields null when the sprint has no report.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.reports.impl.gap.Report
import kotlin.reflect.KProperty1

object SprintBasedReportResourceFactory : ReadOnlyResourceFactory<Sprint, Report<*>> {
    /**
     * Only the property value decides the result; the filter argument plays no part here.
     */
    override fun getSubResourceForEntity(parent: Sprint, property: KProperty1<Sprint, Report<*>?>, filter: ((Sprint, Any?) -> Boolean)?): Any? {
        val value = property.get(parent)
        value?.let {
            return ReadOnlyEntityWithSubResources(it)
        }
        return null
    }
}
