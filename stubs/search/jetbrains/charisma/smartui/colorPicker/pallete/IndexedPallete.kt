// Stand-in for the YouTrack tracker's search and commands: the indexed colors of the color picker.
package jetbrains.charisma.smartui.colorPicker.pallete

class IndexedPallete private constructor(val index: Int) {
    companion object {
        @JvmStatic
        fun getByIndex(index: Int): IndexedPallete = IndexedPallete(index)

        @JvmStatic
        fun getCssClassByIndex(index: Int?): String = "color-fields__background-${index ?: 0}"
    }
}
