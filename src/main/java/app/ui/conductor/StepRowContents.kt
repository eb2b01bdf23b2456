/*
 * Draws one row of a chain list or of a scenario list inside a lazy list. For a chain slot,
 * ChainSlotRow wraps its plain values and callbacks in Relay objects, builds a ChainSlotContent
 * and calls renderItem. renderItem works out what kind of entry the slot holds, collects its run
 * data and hands everything to ChainSlotCard as action objects. Below the card, ChainSlotRow shows
 * any failure text those actions set. For a scenario step, ScenarioUnitRow builds a
 * ScenarioUnitRowContent, and its ItemContent draws ScenarioStepContent with the step's watcher
 * hit lines provided.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The MutableState fields are shared with the caller: the selection, drag, filter and failure text
 * that the actions write are the ones the caller reads back.
 */
internal class ChainSlotContent(private val items: List<String>, private val chain: ChainEntry, private val browser: BrowserState, private val chainName: String, private val resolver: PipelineResolver, private val selection: MutableState<Pair<Int, PanelTab>?>, private val onSelect: (String) -> Unit, private val onPick: (String) -> Unit, private val onChange: (String) -> Unit, private val onRemove: (String) -> Unit, private val dragging: MutableState<DragState?>, private val listState: LazyListState, private val filterState: MutableState<String>, private val failureText: MutableState<String?>) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val name = items[index]
        // The flow lookup below runs only when the name is none of a watcher key, an inline key or
        // a chain key.
        val watcherKey = ChainKeys.watcherKey(name); val isWatcher = watcherKey != null; val isInline = ChainKeys.isInlineKey(name); val isChain = ChainKeys.isChainKey(name)
        val watcher = if (watcherKey != null) browser.watcher(watcherKey) else null; val inline = if (isInline) chain.inlineUnits()[name] else null
        // Nested chains are looked up by the name without the "chain::" prefix, so "chain::build"
        // is found as "build".
        val nestedChain = if (isChain) browser.chain(name.removePrefix("chain::")) else null; val flow = if (!isWatcher && !isInline && !isChain) browser.flow(name) else null
        // The step id is built from both index and name, so the same name at two positions keeps
        // separate notes and times.
        val edit = chain.editFor(index, name); val slotMode = browser.chainMode(chainName, index, name); val stepId = ItemIdFormatter.itemId(index, name)
        // Notes and times apply only when the last chain run was of this chain; otherwise they stay
        // null and zero.
        val lastRun = browser.lastChainRunSteps(); val stepMeta = lastRun?.takeIf { it.owner() == chainName }; val note = stepMeta?.notes()?.get(stepId)
        val startedAt = stepMeta?.starts()?.get(stepId) ?: 0L; val endedAt = stepMeta?.ends()?.get(stepId) ?: 0L
        // The title comes from the entry of the item's own kind, checked in the order watcher,
        // inline, chain, flow. A missing entry gives an empty title, which never contains a
        // non-blank filter, so such items are hidden while a filter is set.
        val resolved = resolver.resolve(name, chain.inlineUnits(), edit); val displayTitle = (if (isWatcher) watcher?.title() else if (isInline) inline?.title() else if (isChain) nestedChain?.title() else flow?.title()) ?: ""
        // Items whose title does not match the current filter are not shown
        if (filterState.value.isNotBlank() && !displayTitle.contains(filterState.value, ignoreCase = true)) return
        // Only the item being dragged gets a plain Modifier; every other item animates its
        // placement.
        val dragState = dragging.value; val placementModifier = if (dragState?.index == index) Modifier else Modifier.animateItem()
        // The position shown is one-based, so index 0 appears as 1 and is flagged as first.
        // Move-up is offered for index > 0, and move-down for index < chain.steps().lastIndex, so
        // a one-step chain offers neither. A panel tab is passed only when the selection points at
        // this index.
        ChainSlotCard(placementModifier, index + 1, index == 0, isWatcher, isInline, isChain, flow, watcher, inline, nestedChain, name, slotMode, startedAt, endedAt, edit, resolved, note, SetStringAction(note, failureText), selection.value?.takeIf { it.first == index }?.second, index > 0, index < chain.steps().lastIndex, SelectItemAction(index, selection),
            DispatchSelectionAction(isWatcher, watcher, onSelect, isInline, inline, onPick, name, isChain, nestedChain, onChange, flow, onRemove), { onSelect(it) }, RunSlotAction(isWatcher, watcher, browser, isInline, name, isChain, nestedChain, flow),
            MovePreviousAction(browser, chainName, index), MoveNextAction(browser, chainName, index), RemoveSlotAction(browser, chainName, index),
            SetFlagAction(edit, browser, chainName, index, name), ToggleFlagAction(browser, chainName, index, name, edit), UpdateOptionsAction(browser, chainName, index, name), browser, dragState,
            StartDragAction(index, dragging), DragScrollAction(listState, chain, dragging, browser, chainName), EndDragAction(dragging)
        )
    }
}

/**
 * Holds what one scenario row needs and turns a step name into the values ScenarioStepContent
 * draws.
 */
class ScenarioUnitRowContent(
    private val names: List<String>,
    private val flow: ChainFlow,
    private val controller: ScenarioController,
    private val title: String,
    private val filterState: MutableState<String>,
    private val scenarioStatus: ChainMode,
    private val onEdit: (String, String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val pending: MutableState<Pair<String, Int>?>,
    private val configIndex: MutableState<Int?>,
    private val listState: LazyListState,
    private val dragging: MutableState<DragState?>,
) {

    /**
     * Takes the LazyItemScope as a parameter, not as a receiver; nothing is drawn when the query
     * hides the item.
     */
    @Composable
    fun ItemContent(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val unitName = names[index]
        val isChain = ChainKeys.isChainKey(unitName)
        // Here chains are looked up in flow.chains() by the full key, prefix included.
        val chain = if (isChain) flow.chains()[unitName] else null
        val unit = if (!isChain) controller.findWatcher(unitName) else null
        val pair = flow.stepEdit(index, unitName)
        val step = controller.findStep(title, index, unitName)
        // A step the controller does not find counts as Idle and has no preset value.
        val stepMode = step?.mode() ?: ChainMode.Idle
        val presetValue = step?.presetValue()
        // A missing entry is shown as "(missing <name>)", so it still matches a query on its name.
        val displayTitle = chain?.title()
            ?: unit?.name()
            ?: "(missing $unitName)"
        // Only the lookup for the item's own kind is checked: a chain key with no chain, or any
        // other name with no watcher.
        val hasMissing = if (isChain) chain == null else unit == null
        val detail = chain?.detail() ?: unit?.detail()
        val query = filterState.value
        // Items whose title does not match a non-blank search query are not shown.
        if (query.isBlank() || displayTitle.contains(query, ignoreCase = true)) {
            // The row lists this step's watcher hit lines, read through LocalScenarioSteps.
            CompositionLocalProvider(
                LocalScenarioSteps.provides(WatcherHits.hitLines(controller, title, index, unitName)),
            ) {
                ScenarioStepContent(
                    index,
                    lazyItemScope,
                    step,
                    stepMode,
                    flow,
                    scenarioStatus,
                    detail,
                    displayTitle,
                    hasMissing,
                    isChain,
                    pair,
                    presetValue,
                    onEdit,
                    title,
                    unitName,
                    onSelect,
                    controller,
                    pending,
                    configIndex,
                    listState,
                    dragging,
                ).Content()
            }
        }
    }
}

/**
 * A value and its setter as a [MutableState], for rows that take their state that way. It reads
 * back what was last set through it, so a drag's first move, which comes before the row is
 * composed again, sees the drag that its start set.
 */
private class Relay<T>(private var current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * The setter stores the value locally before forwarding it, so reads right after a write
     * already see it.
     */
    override var value: T
        get() = current
        set(v) { current = v; set(v) }

    /**
     * Unlike the value setter, the function returned by component2 only forwards and leaves
     * current unchanged.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

/** Chain slot [index]: the row [ChainSlotContent] draws for it. */
@Composable
fun LazyItemScope.ChainSlotRow(
    controller: BrowserState,
    chain: ChainEntry,
    chainName: String,
    index: Int,
    step: String,
    lookups: StepLookups,
    selection: Pair<Int, PanelTab>?,
    onSelect: (Pair<Int, PanelTab>?) -> Unit,
    onAddAction: (String) -> Unit,
    onInsert: (String) -> Unit,
    onAddScenario: (String) -> Unit,
    onRunChain: (String) -> Unit,
    drag: DragState?,
    onDrag: (DragState?) -> Unit,
    listState: LazyListState,
    searchFilter: String,
    onPick: (String) -> Unit,
) {
    // Emptied whenever the slot's result changes, so only its latest failure shows.
    val failureText = remember(chainName, controller.record(ChainKeys.CHAIN + chainName)?.steps?.getOrNull(index)) { mutableStateOf<String?>(null) }
    // The Relays are made again on each composition, so their local values go back to this call's
    // parameters. The filter Relay's setter does nothing, so a write to it is kept only inside
    // that Relay.
    val content = ChainSlotContent(
        chain.steps(), chain, controller, chainName, lookups, Relay(selection, onSelect), onAddAction, onPick, onRunChain, onAddScenario,
        Relay(drag, onDrag), listState, Relay(searchFilter) {}, failureText,
    )
    // with(content) brings the member extension renderItem into scope, and the LazyItemScope
    // receiver applies to it.
    with(content) { renderItem(index) }
    // "why failed" puts the step's failure here, under its row.
    failureText.value?.let { reason ->
        Text(reason, Modifier.fillMaxWidth().padding(start = 56.dp, bottom = 8.dp), color = ConductorChromeTokens.fail, fontSize = 12.sp)
    }
}

/** Scenario step [index]: the row [ScenarioUnitRowContent] draws for it. */
@Composable
fun LazyItemScope.ScenarioUnitRow(
    index: Int,
    unit: String,
    scenario: ScenarioState,
    controller: ScenarioController,
    name: String,
    filter: MutableState<String>,
    stepStatus: StepStatus,
    onNameChanged: (String, String) -> Unit,
    onInvalid: (String) -> Unit,
    configIndex: MutableState<Int?>,
    dragging: MutableState<DragState?>,
    listState: LazyListState,
    pending: MutableState<Pair<String, Int>?>,
) {
    // scenario is passed twice, once for its units list and once as the flow the row reads chains
    // and step edits from.
    ScenarioUnitRowContent(scenario.units, scenario, controller, name, filter, stepStatus, onNameChanged, onInvalid, pending, configIndex, listState, dragging)
        .ItemContent(this, index)
}
