/*
 * Computes the next drag state from a delta, swapping the dragged item with its neighbour once the
 * accumulated offset passes one item height.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyListState

/** 拖拽位移逻辑——跨单项边界后自动交换相邻项。 */
object LazyListScroller {
    fun scrollAcrossItems(
        dragState: DragState,
        delta: Float,
        listState: LazyListState,
        lastIndex: Int,
        onMove: (from: Int, to: Int) -> Unit,
    ): DragState {
        var offset = dragState.offsetY + delta
        // Uses the dragged item's measured size, falling back to 44f when that item is not
        // visible.
        val itemHeight = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == dragState.index }?.size?.toFloat() ?: 44f

        return when {
            // Example: offset 30 plus delta 20 with height 44 gives 50, so onMove(i, i+1) runs and
            // 6 is kept. At most one swap happens per call; at either end the offset just keeps
            // growing.
            offset > itemHeight && dragState.index < lastIndex -> {
                onMove(dragState.index, dragState.index + 1)
                dragState.copy(dragState.index + 1, offset - itemHeight)
            }

            offset < -itemHeight && dragState.index > 0 -> {
                onMove(dragState.index, dragState.index - 1)
                dragState.copy(dragState.index - 1, offset + itemHeight)
            }

            else -> dragState.copy(dragState.index, offset)
        }
    }
}
