package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import ge.devtool.app.ui.chrome.HDivider

/**
 * Renders one [entry] of [state]: the chain header with its preview slot, the watcher panel
 * and a divider below them.
 */
@Composable
fun BrowserPane(
    state: BrowserState,
    entry: ChainEntry,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onUnitCreated: (String) -> Unit = {},
    header: @Composable () -> Unit = { },
) {
    // The slot content is provided only to the header, so the preview renders there and not inside
    // the watcher panel.
    CompositionLocalProvider(
        PreviewLocals.localPreviewContent provides { renderItemSlot(state, entry) },
    ) {
        renderBrowserContent(state, entry, pinned, onTogglePin)
    }
    // Read once per composition and captured by the list lambda, not re-read inside it.
    val pluginIds = state.pluginCatalog().pluginIds()
    watcherPanel(
        browser = state,
        snapshot = WatcherPanelSnapshot(
            owner = UnitInfo.fromPath(entry.absPath()),
            watchers = entry.watchers,
            hits = WatcherHits.ofChainAt(state, entry.absPath()),
        ),
        leading = header,
        trailing = {
            ListSection(
                entries = entry.plugins(),
                pluginIds = pluginIds,
                completions = state.completions(),
                onDispatch = { ids -> dispatchEntries(state, entry, ids) },
            )
        },
        onUnitCreated = onUnitCreated,
    )
    // Closes off this pane from the next one below it.
    HDivider()
}

@Composable
private fun renderBrowserContent(
    state: BrowserState,
    entry: ChainEntry,
    pinned: Boolean,
    onTogglePin: () -> Unit,
) {
    val absPath = entry.absPath()
    // A color id with no matching color yields a null name rather than failing.
    val colorName = entry.colorId()?.let { id ->
        state.colors().firstOrNull { it.id() == id }?.name()
    }
    // Metadata belongs to whichever path is current; for any other entry it is dropped, so size
    // and modification time fall back to 0.
    val currentMetadata = state.currentMetadata()?.takeIf { it.path() == absPath }
    val viewOffset = state.viewOffset()
    // Number of steps in each of the three counted states.
    val counts = remember(state.currentMetadata(), viewOffset, absPath, entry.steps()) {
        val statuses = entry.steps().mapIndexed { i, s -> state.stepStatus(absPath, i, s) }
        Triple(
            statuses.count { it == ChainMode.Passed },
            statuses.count { it == ChainMode.Failed },
            statuses.count { it == ChainMode.Skipped },
        )
    }
    val actions = StepCardState(
        onStart = { openFolder(state, absPath) },
        onPause = { reloadPath(state, absPath) },
        onDismiss = { selectEntry(state, absPath, entry) },
        info = state.actionOptions(),
        onOpen = state.callbacks().onMoveUp(),
        onRetry = state.callbacks().onMoveDown(),
        onCancel = { refreshPath(state, absPath) },
        item = state.fileOperation(absPath),
        onItemSelected = { file -> runFileAction(state, entry, file) },
    )

    ChainHeader(
        entry = entry,
        mode = state.chainMode(absPath),
        label = colorName,
        startedAt = currentMetadata?.size() ?: 0L,
        endedAt = currentMetadata?.modifiedTime() ?: 0L,
        passed = counts.first,
        failed = counts.second,
        skipped = counts.third,
        step = actions,
        onOpen = { navigateTo(state, absPath) },
        onClear = { copyPath(state, absPath) },
        pinned = pinned,
        onPin = onTogglePin,
        onSelect = { renameEntry(state, absPath, it) },
    )
}

@Composable
private fun renderItemSlot(state: BrowserState, entry: ChainEntry) {
    val slot = ProvidedLocals.local.current
    // Without a preview slot in scope there is nothing to render into, so the load callback is
    // never called.
    if (slot === PreviewSlot.None) return
    // The preview is loaded once per entry and catalog pair and reused across recompositions; a
    // change to either reloads it, and a null result renders nothing.
    val item = remember(entry, state.pluginCatalog()) {
        state.callbacks().loadPreview().invoke(entry.absPath())
    }
    item?.let { slot.content()(it) }
}

private fun openFolder(state: BrowserState, absPath: String) = state.callbacks().onOpenFolder()(absPath)
private fun reloadPath(state: BrowserState, absPath: String) = state.callbacks().onReload()(absPath)
private fun refreshPath(state: BrowserState, absPath: String) = state.callbacks().onRefresh()(absPath)
private fun navigateTo(state: BrowserState, absPath: String) = PathNavigator.actionFor(state, absPath)()
private fun copyPath(state: BrowserState, absPath: String) = state.callbacks().onCopyPath()(absPath)
private fun renameEntry(state: BrowserState, absPath: String, label: String) = state.callbacks().onRename()(absPath, label)
private fun selectEntry(state: BrowserState, absPath: String, entry: ChainEntry) = state.callbacks().onSelectEntry()(absPath, entry.id())

/** Passes [ids] for [entry] to the dispatch callback. */
private fun dispatchEntries(state: BrowserState, entry: ChainEntry, ids: List<String>) =
    state.callbacks().onDispatch()(entry.absPath(), ids)

/** Passes [file] and the entry's id to the file action callback. */
private fun runFileAction(state: BrowserState, entry: ChainEntry, file: FileOperation) =
    state.callbacks().onFileAction()(file, entry.id())
