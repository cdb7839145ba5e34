/*
 * Registers the agile board's keyboard shortcuts as named Spring beans, one per action. Each
 * method passes an action id string to newKeyStroke along with either an inline block or a
 * separate closure object. An inline block sets a display name and binds a key. Bean names come
 * from the @Bean values, not the method names.
 */
package jetbrains.youtrack.agile.shortcuts

import jetbrains.charisma.shortcuts.KeyList
import jetbrains.charisma.shortcuts.SHIFT
import jetbrains.charisma.shortcuts.bind
import jetbrains.charisma.shortcuts.newKeyStroke
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AgileShortcuts {
    /**
     * The block's receiver takes a name for the shortcut, and bind takes a lambda that returns the
     * key from KeyList.
     */
    @Bean("agileEnterShortcut")
    fun agileEnterShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.Enter") {
        name = "ENTER"
        bind { KeyList.ENTER }
    }

    /**
     * The key binding for this and the following navigation and move shortcuts is provided by a
     * named closure object instead of an inline block.
     */
    @Bean("agileNewSwimlaneShortcut")
    fun agileNewSwimlaneShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NewSwimlane", AgileShortcutsAgileNewSwimlaneShortcutClosure)

    /**
     * The method name lacks the agile prefix, but lookups by name use the annotation value
     * "agileNavIssueRightShortcut", so renaming the method does not change the bean.
     */
    @Bean("agileNavIssueRightShortcut")
    fun navIssueRightShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueRight", AgileShortcutsNavIssueRightShortcutClosure)


    @Bean("agileNavIssueLeftShortcut")
    fun agileNavIssueLeftShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueLeft", AgileShortcutsAgileNavIssueLeftShortcutClosure)

    @Bean("agileNavIssueDownShortcut")
    fun agileNavIssueDownShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueDown", AgileShortcutsAgileNavIssueDownShortcutClosure)

    @Bean("agileNavIssueUpShortcut")
    fun agileNavIssueUpShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueUp", AgileShortcutsAgileNavIssueUpShortcutClosure)

    @Bean("agileNavIssueHomeShortcut")
    fun agileNavIssueHomeShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueHome", AgileShortcutsAgileNavIssueHomeShortcutClosure)

    @Bean("agileNavIssueEndShortcut")
    fun agileNavIssueEndShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.NavIssueEnd", AgileShortcutsAgileNavIssueEndShortcutClosure)

    @Bean("agileMoveIssueRightShortcut")
    fun agileMoveIssueRightShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueRight", AgileShortcutsAgileMoveIssueRightShortcutClosure)

    @Bean("agileMoveIssueLeftShortcut")
    fun agileMoveIssueLeftShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueLeft", AgileShortcutsAgileMoveIssueLeftShortcutClosure)

    @Bean("agileMoveIssueDownShortcut")
    fun agileMoveIssueDownShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueDown", AgileShortcutsAgileMoveIssueDownShortcutClosure)

    @Bean("agileMoveIssueUpShortcut")
    fun agileMoveIssueUpShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.MoveIssueUp", AgileShortcutsAgileMoveIssueUpShortcutClosure)

    @Bean("agileToggleBacklogShortcut")
    fun agileToggleBacklogShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ToggleBacklog", AgileShortcutsAgileToggleBacklogShortcutClosure)

    @Bean("agileViewIssueShortcut")
    fun agileViewIssueShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ViewIssue", AgileShortcutsAgileViewIssueShortcutClosure)

    /**
     * This id uses a dotted descriptions-key form, unlike the package-style ids of the other
     * shortcuts.
     */
    @Bean("agileEditIssueEstimationShortcut")
    fun agileEditIssueEstimationShortcut() = newKeyStroke("SprintShortcutsDescriptions.edit_focused_card_estimation") {
        name = "EditIssueEstimation"
        // This binds by a key-name string rather than a KeyList lambda.
        bind("F4")
    }

    @Bean("agileSelectTaskShortcut")
    fun agileSelectTaskShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.SelectIssue", AgileShortcutsAgileSelectTaskShortcutClosure)

    @Bean("agileEditIssueNextFieldShortcut")
    fun agileEditIssueNextFieldShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.EditIssueNextField") {
        name = "EditIssueNextField"
        bind { KeyList.TAB }
    }

    @Bean("agileEditIssuePrevFieldShortcut")
    fun agileEditIssuePrevFieldShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.EditIssuePrevField") {
        name = "EditIssuePrevField"
        // SHIFT + TAB is the reverse of the plain TAB bound for the next-field shortcut above.
        bind { SHIFT + KeyList.TAB }
    }

    @Bean("agileClearSelectionShortcut")
    fun agileClearSelectionShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.ClearSelection") {
        name = "ClearSelection"
        // CancelDrag below binds the same ESC key, so changing only one of them leaves the other
        // on ESC.
        bind { KeyList.ESC }
    }

    @Bean("agileCancelDragShortcut")
    fun agileCancelDragShortcut() = newKeyStroke("jetbrains.youtrack.agile.sprint.js.CancelDrag") {
        name = "CancelDrag"
        bind { KeyList.ESC }
    }
}
