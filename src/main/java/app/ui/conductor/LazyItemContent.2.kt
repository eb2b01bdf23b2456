package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Renders one step of a chain as a StepRow; all state lives in the passed MutableStates, so this
 * class holds no state of its own.
 */
internal class LazyItemContent(
    private val index: Int,
    private val scope: LazyItemScope,
    private val itemMeta: StepItemMeta?,
    private val status: StepStatus,
    private val chain: ChainFlow,
    private val upstream: StepStatus?,
    private val launchText: String,
    private val label: String,
    private val isEnabled: Boolean,
    private val isLocked: Boolean,
    private val mockEdit: MockEdit?,
    private val editValue: String,
    private val onEdit: (String, String?) -> Unit,
    private val stepName: String,
    private val stepKey: String,
    private val onRename: (String) -> Unit,
    private val scenario: ScenarioController,
    private val countState: MutableState<Int?>,
    private val selectionState: MutableState<DragState?>,
    private val listState: LazyListState,
    private val pendingState: MutableState<Pair<String, Int>?>,
) {
    @Composable
    fun Content() {
        // Read once per composition so the animate choice and dragSelection passed below see the
        // same value.
        val selection = selection(selectionState)
        // The item being dragged is not animated, every other item is
        val modifier = if (selection?.index == index) {
            Modifier
        } else {
            // animateItem is only reachable inside LazyItemScope, hence the with(scope) wrapper.
            with(scope) { Modifier.animateItem() }
        }

        // An unparsable launch text still goes to StepLaunch.parse; the result, not this class,
        // decides whether a retry indicator shows.
        val launchResult = launchText
        // StepRow numbers steps from 1, so index 0 shows as step 1.
        StepRow(
            modifier = modifier,
            index = index + 1,
            name = label,
            enabled = isEnabled,
            invokable = isLocked,
            status = status,
            startMs = itemMeta?.startMs ?: 0L,
            endMs = itemMeta?.endMs ?: 0L,
            note = itemMeta?.note?.takeIf { it.isNotBlank() },
            haltedBy = if (status == StepStatus.UPSTREAM_STOPPED) "skipped \u2014 upstream stopped" else null,
            mockEdit = mockEdit,
            autoTriggerToGo = triggeredIndex(countState) == index,
            resultText = editValue,
            canMoveUp = index > 0,
            canMoveDown = index < chain.steps.lastIndex,
            retryIndicator = StepLaunch.parse(launchResult),
            upstreamFailed = upstream == StepStatus.FAILED,
            onInvoke = { if (isLocked) onEdit(stepName, stepKey) else onRename(stepName) },
            onInvokeRemote = { if (isLocked) onEdit(stepName, null) else onRename(stepKey) },
            onInvokeState = { scenario.invokeState(stepName, index) },
            onMoveUp = { scenario.moveUp(stepName, index) },
            onMoveDown = { scenario.moveDown(stepName, index) },
            onInvokeAs = { scenario.invokeAs(stepName, index) },
            onToggle = { countState.value = if (countState.value == index) null else index },
            onEdit = { value -> scenario.applyEdit(stepName, index, stepKey, value) },
            onUnderlineDrag = { pendingState.value = editValue to index },
            dragSelection = selection,
            onEditSelection = { selectionState.value = DragState(index) },
            onSliderChange = { p -> applySliderSelection(listState, chain, selectionState, p, scenario, stepName) },
            onClearSelection = { selectionState.value = null },
        )
    }
}
