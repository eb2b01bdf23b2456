/*
 * Clears the drag state, so DragScrollAction ignores any later deltas.
 */
package app.ui.conductor

import androidx.compose.runtime.MutableState

/** 清除拖拽状态。 */
class EndDragAction(
    private val state: MutableState<DragState?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
