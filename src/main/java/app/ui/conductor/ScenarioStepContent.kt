/*
 * Builds one step row of a scenario chain inside a lazy list. Content reads the shared drag state,
 * picks the row's modifier and hands StepRow the step's position, timing, notes and a set of small
 * action objects. Each action captures the values it needs. When invoked, an action either writes
 * one of the shared MutableStates (pending menu pair, open config index, drag state) or calls a
 * ScenarioController action with the scenario name and step index. A drag runs
 * StartStepDragAction, then StepDragAction once per delta, then EndStepDragAction; deltas arriving
 * while no drag is set change nothing.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Renders one step of a scenario as a StepRow; all state lives in the passed MutableStates, so this
 * class holds no state of its own.
 */
internal class ScenarioStepContent(
    private val index: Int,
    private val scope: LazyItemScope,
    private val itemMeta: StepItemMeta?,
    private val status: StepStatus,
    private val chain: ChainFlow,
    private val scenarioStatus: StepStatus?,
    private val launchText: String?,
    private val label: String,
    private val isMissing: Boolean,
    private val isChain: Boolean,
    private val mockEdit: MockEdit,
    private val editValue: String?,
    private val onEdit: (String, String) -> Unit,
    private val stepName: String,
    private val stepKey: String,
    private val onRename: (String) -> Unit,
    private val scenario: ScenarioController,
    private val pendingState: MutableState<Pair<String, Int>?>,
    private val configIndex: MutableState<Int?>,
    private val listState: LazyListState,
    private val dragging: MutableState<DragState?>,
) {
    @Composable
    fun Content() {
        // Read once per composition so the animate choice and the drag state passed below see the
        // same value.
        val dragState = dragging.value
        // The item being dragged is not animated, every other item is
        val modifier = if (dragState?.index == index) {
            Modifier
        } else {
            with(scope) { Modifier.animateItem() }
        }

        // StepRow gets index + 1, so the first step (index 0) is passed as 1. Without metadata
        // both times are 0L and the note is null, and a blank note is also passed as null. For a
        // Skipped step the next text is the note, or the fixed skipped message when there is no
        // note; other statuses pass null. The two move flags are index > 0 and index <
        // chain.steps.lastIndex, so with three steps index 0 can only move down and index 2 only
        // up. The config flag is true only while configIndex holds this row's index.
        StepRow(
            modifier,
            index + 1,
            label,
            isMissing,
            isChain,
            status,
            itemMeta?.startMs ?: 0L,
            itemMeta?.endMs ?: 0L,
            itemMeta?.note?.takeIf { it.isNotBlank() },
            if (status == StepStatus.Skipped) itemMeta?.note ?: "skipped \u2014 upstream stopped" else null,
            mockEdit,
            configIndex.value == index,
            editValue,
            index > 0,
            index < chain.steps.lastIndex,
            StepLaunch.parse(launchText),
            scenarioStatus == StepStatus.Failed,
            RowClickAction(isChain, onEdit, stepName, stepKey, onRename),
            EditClickAction(isChain, onEdit, stepName, stepKey, onRename),
            RunStepAction(scenario, stepName, index),
            MoveUpAction(scenario, stepName, index),
            MoveDownAction(scenario, stepName, index),
            RemoveStepAction(scenario, stepName, index),
            ToggleIndexAction(index, configIndex),
            ApplyEditAction(scenario, stepName, index, stepKey),
            OpenMenuAction(editValue, index, pendingState),
            dragState,
            StartStepDragAction(index, dragging),
            StepDragAction(listState, chain, dragging, scenario, stepName),
            EndStepDragAction(dragging),
        )
    }

    /**
     * In Content the name is editValue. A null name leaves the pending pair untouched; otherwise
     * the pair becomes (name, index), replacing any earlier pair.
     */
    internal class OpenMenuAction(
        private val name: String?,
        private val index: Int,
        private val state: MutableState<Pair<String, Int>?>,
    ) : () -> Unit {
        override fun invoke() {
            name?.let { state.value = it to index }
        }
    }

    /**
     * Replaces any earlier drag with DragState(index, 0f) for this row. That also makes Content
     * drop the animateItem modifier for this row.
     */
    internal class StartStepDragAction(
        private val index: Int,
        private val state: MutableState<DragState?>,
    ) : () -> Unit {
        override fun invoke() {
            state.value = DragState(index, 0f)
        }
    }

    internal class StepDragAction(
        private val listState: LazyListState,
        private val flow: ChainFlow,
        private val dragging: MutableState<DragState?>,
        private val controller: ScenarioController,
        private val name: String,
    ) : (Float) -> Unit {
        /**
         * The result of scrollAcrossItems is written back, so each delta continues from the state
         * the previous delta produced.
         */
        override fun invoke(delta: Float) {
            // With no drag in progress the drag state stays null; otherwise scrollAcrossItems gets
            // the last step index as the bound and reports each move as from and to indexes.
            dragging.value = dragging.value?.let {
                // Each reported move reaches the controller at once under this scenario's name,
                // during the drag rather than after it ends.
                LazyListScroller.scrollAcrossItems(it, delta, listState, flow.steps().lastIndex) { from, to ->
                    controller.actions().moveStep().invoke(name, from, to)
                }
            }
        }
    }

    internal class EndStepDragAction(
        private val dragging: MutableState<DragState?>,
    ) : () -> Unit {
        /**
         * After the state is cleared to null, later StepDragAction calls do nothing and every row
         * gets animateItem again.
         */
        override fun invoke() {
            dragging.value = null
        }
    }

    /**
     * Content passes isChain as the flag. A chain step therefore calls onEdit(stepName, stepKey),
     * and any other step calls onRename(stepKey).
     */
    internal class RowClickAction(
        private val flag: Boolean,
        private val onTrue: (String, String) -> Unit,
        private val first: String,
        private val second: String,
        private val onFalse: (String) -> Unit,
    ) : () -> Unit {
        override fun invoke() {
            if (flag) onTrue(first, second) else onFalse(second)
        }
    }

    /**
     * Same dispatch as RowClickAction.
     */
    internal class EditClickAction(
        private val flag: Boolean,
        private val onTrue: (String, String) -> Unit,
        private val first: String,
        private val second: String,
        private val onFalse: (String) -> Unit,
    ) : () -> Unit {
        override fun invoke() {
            if (flag) onTrue(first, second) else onFalse(second)
        }
    }

    /**
     * Asks the controller to run the step at this index in the named scenario.
     */
    internal class RunStepAction(
        private val controller: ScenarioController,
        private val name: String,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            controller.actions().runStep().invoke(name, index)
        }
    }

    /**
     * Sends the move from index to index - 1 with no bounds check here. Content passes StepRow the
     * index > 0 flag next to this action.
     */
    internal class MoveUpAction(
        private val controller: ScenarioController,
        private val name: String,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            controller.actions().moveStep().invoke(name, index, index - 1)
        }
    }

    /**
     * Sends the move from index to index + 1 unchecked; for example, a step at index 1 is asked to
     * move to 2.
     */
    internal class MoveDownAction(
        private val controller: ScenarioController,
        private val name: String,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            controller.actions().moveStep().invoke(name, index, index + 1)
        }
    }

    /**
     * Removes the step at this index from the named scenario through the controller.
     */
    internal class RemoveStepAction(
        private val controller: ScenarioController,
        private val name: String,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            controller.actions().removeStep().invoke(name, index)
        }
    }

    /**
     * Holds at most one index. With state 2 and index 2 the state becomes null; with state 2 and
     * index 4 it becomes 4.
     */
    internal class ToggleIndexAction(
        private val index: Int,
        private val state: MutableState<Int?>,
    ) : () -> Unit {
        override fun invoke() {
            val current = state.value
            state.value = if (current == index) null else index
        }
    }

    /**
     * Forwards the edited MockEdit together with the scenario name, the index and the title.
     * Content passes stepKey as the title.
     */
    internal class ApplyEditAction(
        private val controller: ScenarioController,
        private val name: String,
        private val index: Int,
        private val title: String,
    ) : (MockEdit) -> Unit {
        override fun invoke(edit: MockEdit) {
            controller.actions().applyStepEdit().invoke(name, index, title, edit)
        }
    }
}
