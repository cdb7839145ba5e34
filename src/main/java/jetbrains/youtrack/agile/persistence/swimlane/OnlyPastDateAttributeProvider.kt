/*
 * Date attribute provider that offers, for a given timestamp, only the attribute values lying in
 * the past relative to it.
 */
package jetbrains.youtrack.agile.persistence.swimlane

internal class OnlyPastDateAttributeProvider(override val settings: XdAttributeBasedSwimlaneSettings) : DateAttributeProvider() {

    override fun getAttributeValuesForTimestamp(current: Long): List<DateAttributeValue> {
        return getAttributesInPast(current)
    }
}
