/*
 * Renders one scenario as a list of its units beside a library side panel, plus a popup search
 * menu driven by a shared pending state. ScenarioScreen looks up the scenario by name, creates the
 * pending pair and passes it through ScenarioDetailColumn into every unit row. When that pair is
 * set, the screen shows a search field whose menu either reports a step selection or validates a
 * chosen name before forwarding it. Filter, open-settings and drag state live in the detail column
 * and are recreated whenever the scenario name changes.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.filterField
import ge.devtool.app.ui.chrome.uiId

@Composable
fun ScenarioScreen(
    controller: ScenarioController,
    name: String,
    onInvalid: (String) -> Unit,
    onNameChanged: (String, String) -> Unit,
    onScenarioSelected: (String, String) -> Unit,
    pinned: Boolean = false,
    onTogglePin: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // When the lookup yields null, the function returns early with the not-found card, so nothing
    // below it runs.
    val scenario = controller.findScenario(name)
        ?: return InsetMessageCard("Scenario not found", modifier)
    val stepStatus = controller.stepStatus(name)
    // Holds a menu name and a step index while a row has asked for the chain menu; null means no
    // menu is shown.
    val pending = remember { mutableStateOf<Pair<String, Int>?>(null) }
    ResponsiveRow(
        modifier.uiId("scenario.view").fillMaxSize(),
    ) { columnWidth ->
        InsetCard(Modifier.weight(1f).fillMaxHeight()) {
            ScenarioDetailColumn(
                name, controller, scenario, pinned, onTogglePin,
                onInvalid, stepStatus, onNameChanged, onScenarioSelected, pending,
            )
        }
        LibrarySidePanel(columnWidth) { add ->
            StepsPanel(controller, scenario, name, add)
        }
    }
    // The menu only exists while pending is non-null, and dismissing it sets pending back to null.
    pending.value?.let { (menuName, index) ->
        val dismiss = { clearPending(pending) }
        val options = ChainMenuFactory.options(controller, name)
        // Keyed on index so a new request rebuilds the callback: pending moving from ("a", 2) to
        // ("a", 5) makes a pick report step 5, not 2.
        val onPick = remember(controller, name, index) {
            { notifyStepSelected(controller, name, index) }
        }
        // Names picked from the menu pass through dispatchValidated rather than going straight to
        // onNameChanged.
        val onNameSelectedAction = remember(onNameChanged, name, onInvalid) {
            { chosen: String -> dispatchValidated(onNameChanged, name, onInvalid, chosen) }
        }
        SearchField(menuName, dismiss, ChainMenuFactory.menu(controller, options, onPick, onNameSelectedAction))
    }
}

@Composable
private fun ColumnScope.ScenarioDetailColumn(
    name: String,
    controller: ScenarioController,
    scenario: ScenarioState,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onInvalid: (String) -> Unit,
    stepStatus: StepStatus,
    onNameChanged: (String, String) -> Unit,
    onScenarioSelected: (String, String) -> Unit,
    pending: MutableState<Pair<String, Int>?>,
) {
    // Filter, open settings and drag are keyed on name, so switching scenarios resets them instead of
    // carrying them over.
    val filter = remember(name) { mutableStateOf("") }
    DetailsPanel.Content(controller, scenario, pinned, onTogglePin, onInvalid) { UnitFilterField(filter) }
    val configIndex = remember(name) { mutableStateOf<Int?>(null) }
    val dragging = remember(name) { mutableStateOf<DragState?>(null) }
    val listState = rememberLazyListState()
    // Index of the first running step, or -1 when none is running.
    val runningIndex = scenario.units.indices.firstOrNull { index ->
        controller.itemMeta(name, index, scenario.units[index])?.status == StepStatus.Running
    } ?: -1
    centerItemIfHidden(listState, runningIndex)
    // Recomputed only when the units list changes, and indexed in parallel with it, so
    // displayed[index] names the key for scenario.units[index].
    val displayed = remember(scenario.units) { numberDuplicates(name, scenario.units) }
    LazyColumn(
        modifier = Modifier.uiId("scenario.steps").weight(1f)
            .fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Compose requires lazy keys to be unique, so the derived displayed entries are used as
        // keys instead of the unit values themselves.
        itemsIndexed(
            items = scenario.units,
            key = { index, _ -> displayed[index] },
        ) { index, unit ->
            ScenarioUnitRow(
                index,
                unit,
                scenario,
                controller,
                name,
                filter,
                stepStatus,
                onNameChanged,
                onInvalid,
                configIndex,
                dragging,
                listState,
                pending,
            )
        }
        // The empty-state item is added only when there are no units, and clicking it reports both
        // the lookup name and the scenario's own name.
        addItems(scenario.units.isEmpty(), "Scenario has no units yet") {
            onScenarioSelected(name, scenario.name)
        }
    }
}

@Composable
private fun UnitFilterField(state: MutableState<String>) {
    // Remembered per state object so the same change handler is reused across recompositions.
    val onChange = remember(state) { { text: String -> state.value = text } }
    filterField(state.value, onChange, "Filter units", Modifier.width(220.dp))
}

@Composable
private fun StepsPanel(
    controller: ScenarioController,
    scenario: ScenarioState,
    name: String,
    onAdd: () -> Unit,
) {
    // The set of units already in the scenario is passed to the library.
    val currentUnits = scenario.units.toSet()
    // Library additions go straight to the nameChanged callback with the scenario name and skip
    // the StepNames check that menu picks get.
    val add = remember(controller, name) { { value: String ->
        controller.callbacks.nameChanged(name, value)
    } }
    ScenarioLibrary(controller, currentUnits, add, Modifier.fillMaxSize(), onAdd)
}

private fun clearPending(state: MutableState<Pair<String, Int>?>) {
    state.value = null
}

private fun notifyStepSelected(controller: ScenarioController, name: String, index: Int) {
    controller.callbacks.stepSelected(name, index)
}

private fun dispatchValidated(
    onNameChanged: (String, String) -> Unit,
    name: String,
    onInvalid: (String) -> Unit,
    newName: String,
) {
    // A name that passes StepNames.isValid reaches onNameChanged(name, newName); any other name
    // goes to onInvalid with only the rejected text.
    if (StepNames.isValid(newName)) onNameChanged(name, newName) else onInvalid(newName)
}
