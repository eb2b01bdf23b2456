/*
 * Shows one chain's steps as a filterable, keyed list beside a library side panel, with a search
 * picker laid over both when a row asks for one. The chain is looked up by name on every
 * recomposition. Filter, selection and drag state are remembered per chainName, so switching
 * chains clears them. The panel also scrolls the list toward the first running step. Row callbacks
 * go to the caller's handlers, while the library panel's add, insert and action callbacks call
 * controller.chainActions() directly through the relay helpers at the end.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.filterField
import ge.devtool.app.ui.chrome.uiId

/**
 * When findChain returns null, only the message card is drawn, and none of the list, library or
 * picker state below is created.
 */
@Composable
fun ChainPanel(
    controller: BrowserState,
    chainName: String,
    onRunChain: (String) -> Unit,
    onAddScenario: (String) -> Unit,
    onAddAction: (String) -> Unit,
    onInsert: (String) -> Unit,
    onDrop: (String) -> Unit,
    pinned: Boolean = false,
    onTogglePin: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val entry = controller.findChain(chainName)
    if (entry == null) {
        InsetMessageCard(text = "Chain not found", modifier = modifier)
        return
    }
    // Rows set this through onPick, and any non-null name opens the SearchField at the end;
    // dismissing the picker sets it back to null.
    var pendingPick by remember { mutableStateOf<String?>(null) }

    ResponsiveRow(modifier.uiId("chain.view").fillMaxSize()) { panelWidth ->
        InsetCard(Modifier.weight(1f).fillMaxHeight()) {
            // Keyed on chainName, so opening another chain starts with an empty filter; each row
            // receives the text as searchFilter.
            var filterText by remember(chainName) { mutableStateOf("") }
            BrowserPane(controller, entry, pinned, onTogglePin, onAddAction) {
                filterField(
                    value = filterText,
                    onValueChange = { filterText = it },
                    placeholder = "Filter items",
                    modifier = Modifier.width(220.dp)
                )
            }
            // Selection pairs a step index with a tab, and drag holds the row being dragged; rows
            // both read and replace these values through onSelect and onDrag.
            var selection by remember(chainName) { mutableStateOf<Pair<Int, PanelTab>?>(null) }
            var drag by remember(chainName) { mutableStateOf<DragState?>(null) }
            val listState = rememberLazyListState()

            // First step the browser reports as running, or -1 when none is.
            var runningIndex = -1
            // The loop stops at the first match, so if steps 1 and 3 both report Running,
            // runningIndex is 1.
            for ((index, step) in entry.steps().withIndex()) {
                if (controller.stepStatus(chainName, index, step) == StepStatus.Running) {
                    runningIndex = index
                    break
                }
            }
            // Called with -1 when nothing is running, so centerItemIfHidden gets a value on every
            // recomposition.
            centerItemIfHidden(listState, runningIndex)

            // Recomputed only when the step list changes; itemAt indexes it by row position, so it
            // needs at least one entry per step.
            val slotKeys = remember(entry.steps()) { numberDuplicates(chainName, entry.steps()) }
            // The same label, resolve and summary lookups are shared by every row.
            val lookups = StepLookups(
                { name -> enrichLabel(controller, name) },
                controller::resolveStep,
                controller::stepSummary
            )
            LazyColumn(
                modifier = Modifier.uiId("chain.slots").weight(1f).fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                val items = entry.steps()
                // Rows are keyed by the slot key at the same position rather than by the step name
                // itself.
                itemsIndexed(items, key = { index, _ -> itemAt(slotKeys, index) }) { index, step ->
                    ChainSlotRow(
                        controller = controller,
                        chain = entry,
                        chainName = chainName,
                        index = index,
                        step = step,
                        lookups = lookups,
                        selection = selection,
                        onSelect = { selection = it },
                        onAddAction = onAddAction,
                        onInsert = onInsert,
                        onAddScenario = onAddScenario,
                        onRunChain = onRunChain,
                        drag = drag,
                        onDrag = { drag = it },
                        listState = listState,
                        searchFilter = filterText,
                        onPick = { pendingPick = it }
                    )
                }
                // addItems receives the empty-chain flag and the message; its callback passes
                // onDrop the entry's own name rather than chainName.
                addItems(entry.steps().isEmpty(), "Chain is empty — add scenarios from the library") {
                    onDrop(entry.name())
                }
            }
        }
        // The library sees the current steps as a set, and its callbacks bypass onAddScenario,
        // onInsert and onAddAction.
        LibrarySidePanel(panelWidth) { close ->
            libraryPanel(
                controller,
                chainName,
                entry.steps().toSet(),
                { name -> relayScenario(controller, chainName, name) },
                { name -> relayInsert(controller, chainName, name) },
                { name -> relayAddAction(controller, chainName, name) },
                Modifier.fillMaxSize(),
                close
            )
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast after the null check.
    val pick = pendingPick
    if (pick != null) {
        SearchField(
            pick,
            { pendingPick = null },
            controller.pickerActions(
                onPick = { name -> routeSelection(entry, onInsert, onAddAction, name) },
                isKnown = { name -> hasEntry(entry, controller, name) }
            )
        )
    }
}

// A name the chain defines itself goes to the first callback, any other to the second.
private fun routeSelection(entry: ChainEntry, selectItem: (String) -> Unit, addToChain: (String) -> Unit, name: String) {
    if (entry.localScenarios().containsKey(name)) selectItem(name) else addToChain(name)
}

private fun hasEntry(entry: ChainEntry, controller: BrowserState, name: String): Boolean =
    entry.localScenarios().containsKey(name) || controller.findScenario(name) != null

/**
 * Throws IndexOutOfBoundsException when i is outside the list.
 */
private fun itemAt(list: List<String>, i: Int): String = list[i]

/**
 * The script of the unit [name] names, or null when the browser has no unit by that name.
 */
private fun enrichLabel(controller: BrowserState, name: String): String? =
    controller.unitText(name)

/**
 * Each relay fetches controller.chainActions() anew on every call and passes chainName first, then
 * the picked name.
 */
private fun relayScenario(controller: BrowserState, chainName: String, name: String) {
    controller.chainActions().addScenario().invoke(chainName, name)
}

private fun relayInsert(controller: BrowserState, chainName: String, name: String) {
    controller.chainActions().insertScenario().invoke(chainName, name)
}

private fun relayAddAction(controller: BrowserState, chainName: String, name: String) {
    controller.chainActions().addAction().invoke(chainName, name)
}
