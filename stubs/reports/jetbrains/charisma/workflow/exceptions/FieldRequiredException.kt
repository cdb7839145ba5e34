// Stand-in for the YouTrack tracker: workflow API (thrown when an issue is saved with an empty value in a field that can't be empty)
package jetbrains.charisma.workflow.exceptions

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

class FieldRequiredException(val projectField: XdProjectCustomField) : RuntimeException("${projectField.prototype.presentation} is required") {
    /** The field's name (read in a transaction). */
    val extendedFieldName: String get() = projectField.prototype.name
}
