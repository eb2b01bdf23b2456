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
                onDispatch = { ids -> openScenario(state, entry, ids) },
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
    // A group id with no matching group yields a null label rather than failing.
    val groupLabel = entry.groupId().let { id ->
        state.groups().firstOrNull { it.id() == id }?.label()
    }
    // The last chain run counts only for its own chain; for any other entry it is dropped, so the
    // start and end fall back to 0.
    val lastRun = state.lastChainRunInfo()?.takeIf { it.path() == absPath }
    val viewOffset = state.viewOffset()
    // Number of steps in each of the three counted states.
    val counts = remember(state.lastChainRunInfo(), viewOffset, absPath, entry.steps()) {
        val statuses = entry.steps().mapIndexed { i, s -> state.stepStatus(absPath, i, s) }
        Triple(
            statuses.count { it == ChainMode.Passed },
            statuses.count { it == ChainMode.Failed },
            statuses.count { it == ChainMode.Skipped },
        )
    }
    val actions = StepCardState(
        onStart = { runChain(state, absPath) },
        onPause = { pauseRun(state, absPath) },
        onDismiss = { dismissRun(state, absPath, entry) },
        info = state.info(),
        onOpen = state.actions().open(),
        onRetry = state.actions().retry(),
        onCancel = { cancelRun(state, absPath) },
        item = state.itemFor(absPath),
        onItemSelected = { file -> runFileAction(state, entry, file) },
    )

    ChainHeader(
        entry = entry,
        mode = state.chainMode(absPath),
        label = groupLabel,
        startedAt = lastRun?.startedAt() ?: 0L,
        endedAt = lastRun?.endedAt() ?: 0L,
        passed = counts.first,
        failed = counts.second,
        skipped = counts.third,
        step = actions,
        onOpen = { navigateTo(state, absPath) },
        onClear = { clearRun(state, absPath) },
        pinned = pinned,
        onPin = onTogglePin,
        onSelect = { toggleMock(state, absPath, it) },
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

private fun runChain(state: BrowserState, absPath: String) = state.callbacks().onRunChain()(absPath)
private fun pauseRun(state: BrowserState, absPath: String) = state.callbacks().onPause()(absPath)
private fun cancelRun(state: BrowserState, absPath: String) = state.callbacks().onCancel()(absPath)
private fun navigateTo(state: BrowserState, absPath: String) = PathNavigator.actionFor(state, absPath)()
private fun clearRun(state: BrowserState, absPath: String) = state.callbacks().onClear()(absPath)
private fun toggleMock(state: BrowserState, absPath: String, mockId: String) = state.callbacks().onToggleMock()(absPath, mockId)
private fun dismissRun(state: BrowserState, absPath: String, entry: ChainEntry) = state.callbacks().onDismiss()(absPath, entry.id())

/** Opens the scenario picked among [ids], the scenario chips of [entry]'s pane. */
private fun openScenario(state: BrowserState, entry: ChainEntry, ids: List<String>) =
    state.callbacks().onOpenScenario()(entry.absPath(), ids)

/** Passes [file] and the entry's id to the file action callback. */
private fun runFileAction(state: BrowserState, entry: ChainEntry, file: FileOperation) =
    state.callbacks().onFileAction()(file, entry.id())
