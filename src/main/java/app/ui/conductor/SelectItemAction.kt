/*
 * Example: with state (2, A), tab A at index 2 clears the selection, tab B gives (2, B), and index
 * 3 with A gives (3, A).
 */
package app.ui.conductor

import androidx.compose.runtime.MutableState

/** 切换 index 项的选中标签：同项同标签再次选中时取消选中。 */
class SelectItemAction(
    private val index: Int,
    private val state: MutableState<Pair<Int, PanelTab>?>,
) : (PanelTab) -> Unit {
    override fun invoke(tab: PanelTab) {
        val current = state.value
        state.value = if (current?.first == index) {
            if (current?.second == tab) null else index to tab
        } else {
            index to tab
        }
    }
}
