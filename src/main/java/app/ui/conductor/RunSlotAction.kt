package app.ui.conductor

/** Runs what the slot holds, by its kind: a unit, an inline unit or chain, or a scenario. */
class RunSlotAction(
    private val watcherSelected: Boolean,
    private val watcher: WatcherEntry?,
    private val browser: BrowserState,
    private val unitSelected: Boolean,
    private val unitName: String,
    private val chainSelected: Boolean,
    private val chain: ChainEntry?,
    private val flow: ChainFlow?,
) : () -> Unit {
    override fun invoke() {
        // Same precedence as DispatchSelectionAction. The unit branch does not need a non-null
        // unit; it only needs unitSelected.
        when {
            watcherSelected && watcher != null -> browser.actions.runUnit(watcher.key)
            unitSelected -> browser.actions.runInlineOrChain(unitName)
            // A selected chain whose entry is null falls through to the flow branch.
            chainSelected && chain != null -> browser.actions.runInlineOrChain(chain.key)
            // Reached only when no earlier branch matched; with a null flow as well, nothing runs.
            flow != null -> browser.actions.runScenario(flow.key)
        }
    }
}
