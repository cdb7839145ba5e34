/*
 * One-off migration: each attribute-based swimlane settings entity with no field but a predefined
 * field presentation gets its filter field rewritten through predefinedFilterFieldAware using
 * predefinedFieldProject, and the migration is then marked applied.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFilterFieldAware
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class RefactoringTranslatePredefinedFieldNameToEnglish : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        // toList fixes the matching entities before any of them changes, so the loop is not
        // disturbed by its own edits.
        for (settings in XdAttributeBasedSwimlaneSettings
                .query(
                        (XdAttributeBasedSwimlaneSettings::field eq null)
                                .and(XdAttributeBasedSwimlaneSettings::predefinedFieldPresentation ne null)
                ).toList()) {
            predefinedFilterFieldAware.setFilterField(settings.entity, "predefinedFieldPresentation", predefinedFieldProject)
            flush()
        }

        // Reached only if every entity was processed without an exception.
        markApplied()
    }
}
