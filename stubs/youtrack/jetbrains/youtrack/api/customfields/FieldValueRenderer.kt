// Stand-in for the YouTrack tracker: how field values are shown.
package jetbrains.youtrack.api.customfields

enum class DetalizationLevel { PRIMITIVE, PRIMITIVE_NO_LOCALIZATION }

/** Shows a value of a field (an entity, a number...) as text; PRIMITIVE_NO_LOCALIZATION gives the stored name. */
fun interface FieldValueRenderer {
    fun getPresentation(value: Any?, level: DetalizationLevel): String
}
