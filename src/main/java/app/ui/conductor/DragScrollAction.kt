package app.ui.conductor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** 拖拽过程中的位移回调——单项越界时自动交换相邻项。 */
class DragScrollAction(
    private val listState: LazyListState,
    private val entry: ChainEntry,
    private val scenario: MutableState<DragState?>,
    private val browser: BrowserState,
    private val chainName: String,
) : (Float) -> Unit {
    /**
     * Does nothing unless a drag is active. A null state stays null, so moves after
     * EndDragAction are ignored.
     */
    override fun invoke(delta: Float) {
        val current = scenario.value
        scenario.value = current?.let { state ->
            LazyListScroller.scrollAcrossItems(
                dragState = state,
                delta = delta,
                listState = listState,
                lastIndex = entry.stepNames.lastIndex,
                onMove = MoveItemAction(browser, chainName),
            )
        }
    }
}
