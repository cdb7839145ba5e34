/*
 * Each property looks up a Spring bean by name through ServiceLocator on every read and casts it.
 * A missing bean or one of another type fails only when the property is read.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.springframework.configuration.runtime.ServiceLocator

val predefinedFieldService: PredefinedFieldService get() =
    ServiceLocator.getBean("predefinedFieldService") as PredefinedFieldService

val predefinedFieldSavedQuery: BaseField get() =
    ServiceLocator.getBean("predefinedFieldSavedQuery") as BaseField

val predefinedFieldCommentedBy: BaseField get() =
    ServiceLocator.getBean("predefinedFieldCommentedBy") as BaseField
