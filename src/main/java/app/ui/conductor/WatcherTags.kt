/*
 * Maps each WatcherPanel.WatcherKind to a uiId modifier for one control of the watcher panel. The
 * Scenario and Chain panels get distinct ids under "scenario." and "chain." prefixes. Each
 * function is a `when` used as an expression, so it must cover every kind, and adding a kind means
 * extending all of them.
 */
package app.ui.conductor

import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.uiId

/** `uiId` tags for the watcher panel's controls, chosen by which kind owns the panel. */
internal object WatcherTags {
    /**
     * The "watchers" tag is for the panel's watcher section, separate from the pill, add, picker
     * and menu tags below.
     */
    fun watchersTag(kind: WatcherPanel.WatcherKind): Modifier = when (kind) {
        WatcherPanel.WatcherKind.Scenario -> Modifier.uiId("scenario.watchers")
        WatcherPanel.WatcherKind.Chain -> Modifier.uiId("chain.watchers")
    }

    fun watcherPillTag(kind: WatcherPanel.WatcherKind): Modifier = when (kind) {
        WatcherPanel.WatcherKind.Scenario -> Modifier.uiId("scenario.watcherPill")
        WatcherPanel.WatcherKind.Chain -> Modifier.uiId("chain.watcherPill")
    }

    /**
     * Scenario and Chain panels share the suffix and differ only in prefix, so tag lookups depend
     * on the panel kind.
     */
    fun addWatcherTag(kind: WatcherPanel.WatcherKind): Modifier = when (kind) {
        WatcherPanel.WatcherKind.Scenario -> Modifier.uiId("scenario.addWatcher")
        WatcherPanel.WatcherKind.Chain -> Modifier.uiId("chain.addWatcher")
    }

    fun watcherPickerTag(kind: WatcherPanel.WatcherKind): Modifier = when (kind) {
        WatcherPanel.WatcherKind.Scenario -> Modifier.uiId("scenario.watcherPicker")
        WatcherPanel.WatcherKind.Chain -> Modifier.uiId("chain.watcherPicker")
    }

    fun watcherMenuTag(kind: WatcherPanel.WatcherKind): Modifier = when (kind) {
        WatcherPanel.WatcherKind.Scenario -> Modifier.uiId("scenario.watcherMenu")
        WatcherPanel.WatcherKind.Chain -> Modifier.uiId("chain.watcherMenu")
    }
}
