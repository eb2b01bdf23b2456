/*
 * Turns the current selection into exactly one keyed callback. Branches are tested in the order
 * watcher, unit, chain, flow, and only the first match fires.
 */
package app.ui.conductor

/** 按类型分发选中实体。 */
class DispatchSelectionAction(
    private val watcherSelected: Boolean,
    private val watcher: WatcherEntry?,
    private val onWatcher: (String) -> Unit,
    private val unitSelected: Boolean,
    private val unit: InlineUnitData?,
    private val onUnitName: (String) -> Unit,
    private val unitName: String,
    private val chainSelected: Boolean,
    private val chain: ChainEntry?,
    private val onChain: (String) -> Unit,
    private val flow: ChainFlow?,
    private val onFlow: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        when {
            watcherSelected && watcher != null -> onWatcher(watcher.key)
            // This branch needs a non-null unit but sends unitName, not a value read from unit.
            unitSelected && unit != null -> onUnitName(unitName)
            chainSelected && chain != null -> onChain(chain.key)
            // Flow needs no selection flag, so it fires whenever the earlier branches fail. With
            // no flow, nothing runs.
            flow != null -> onFlow(flow.key)
        }
    }
}
