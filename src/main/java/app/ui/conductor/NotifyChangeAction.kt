package app.ui.conductor

/** 按实体类型分发到对应的选择回调。 */
class NotifyChangeAction(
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
            watcherSelected && watcher != null -> browser.actions.selectWatcher(watcher.key)
            unitSelected -> browser.actions.onSelect(unitName)
            chainSelected && chain != null -> browser.actions.onSelect(chain.key)
            flow != null -> browser.actions.onFlow(flow.key)
        }
    }
}
