package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ItemsIndexedContent(private val items: List<Any?>, private val chain: ChainEntry, private val browser: BrowserState, private val chainName: String, private val resolver: PipelineResolver, private val selection: MutableState<Pair<Int, PanelTab>?>, private val onSelect: (String) -> Unit, private val onPick: (String) -> Unit, private val onChange: (String) -> Unit, private val onRemove: (String) -> Unit, private val scenarioState: MutableState<DragState?>, private val listState: LazyListState, private val filterState: MutableState<String>, private val selectedName: MutableState<String?>) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Items are cast to String without a check, so a non-String entry at this index throws
        // ClassCastException.
        val name = items[index] as String
        val watcherKey = ChainKeys.watcherKey(name); val isWatcher = watcherKey != null; val isInline = ChainKeys.isInlineKey(name); val isChain = ChainKeys.isChainKey(name)
        val watcher = if (watcherKey != null) browser.watcher(watcherKey) else null; val inline = if (isInline) chain.inlineUnits()[name] else null
        // An item is treated as a plain flow only when it is none of watcher, inline or chain; the
        // "chain::" prefix is stripped before the nested chain lookup.
        val nestedChain = if (isChain) browser.chain(name.removePrefix("chain::")) else null; val flow = if (!isWatcher && !isInline && !isChain) browser.flow(name) else null
        val edit = chain.editFor(index, name); val chainShape = browser.chainMode(chainName, index, name); val identifier = ItemIdFormatter.itemId(index, name)
        // Labels and bookmarks apply only when the file metadata belongs to this chain; otherwise
        // they stay null and zero.
        val metadata = browser.fileMetadata(); val stepMeta = metadata?.takeIf { it.owner() == chainName }; val label = stepMeta?.labels()?.get(identifier)
        val bookmarkStart = stepMeta?.starts()?.get(identifier) ?: 0L; val bookmarkEnd = stepMeta?.ends()?.get(identifier) ?: 0L
        // A missing title becomes an empty string, so any non-blank filter hides that item.
        val resolved = resolver.resolve(name, chain.inlineUnits(), edit); val displayTitle = (if (isWatcher) watcher?.title() else if (isInline) inline?.title() else if (isChain) nestedChain?.title() else flow?.title()) ?: ""
        // Items whose title does not match the current filter are not shown
        if (getFilterText(filterState).isNotBlank() && !displayTitle.contains(getFilterText(filterState), ignoreCase = true)) return
        // The row being dragged skips animateItem so its placement follows the drag offset instead
        // of animating against it; every other row animates when the list reorders.
        val dragState = getScenario(scenarioState); val placementModifier = if (dragState?.index == index) Modifier else Modifier.animateItem()
        // Rows are numbered from one; move-up is offered only after the first step and move-down
        // only before the last step of the chain.
        StepRow(placementModifier, index.plus(1), index == 0, isWatcher, isInline, isChain, flow, watcher, inline, nestedChain, name, chainShape, bookmarkStart, bookmarkEnd, edit, resolved, label, SetStringAction(label, selectedName), getSelection(selection)?.takeIf { it.first == index }?.second, index > 0, index < chain.steps().lastIndex, SelectItemAction(index, selection),
            DispatchSelectionAction(isWatcher, watcher, onSelect, isInline, inline, onPick, name, isChain, nestedChain, onChange, flow, onRemove), { onSelect(it) }, NotifyChangeAction(isWatcher, watcher, browser, isInline, chainName, isChain, nestedChain, flow),
            MovePreviousAction(browser, chainName, index), MoveNextAction(browser, chainName, index), JumpToAction(browser, chainName, index),
            SetFlagAction(edit, browser, chainName, index, name), ToggleFlagAction(browser, chainName, index, name, edit), UpdateOptionsAction(browser, chainName, index, name), browser, dragState,
            ResetScrollAction(index, scenarioState), DragScrollAction(listState, chain, scenarioState, browser, chainName), ClearScrollAction(scenarioState)
        )
    }
}
