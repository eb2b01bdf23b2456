/*
 * Begins a drag at index with zero offset; DragScrollAction acts only while this state is
 * non-null.
 */
package app.ui.conductor

import androidx.compose.runtime.MutableState

/** 在 index 处设置偏移为 0 的拖拽状态。 */
class StartDragAction(
    private val index: Int,
    private val state: MutableState<DragState?>,
) : () -> Unit {
    override fun invoke() {
        state.value = DragState(index, 0f)
    }
}
