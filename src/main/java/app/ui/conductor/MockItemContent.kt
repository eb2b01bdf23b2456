/*
 * Renders one mock row of a lazy list by index: it looks up the mock, derives its picked,
 * highlighted and local flags from the snapshot, and hands RuleRow two click actions.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ge.devtool.app.model.NetworkMock

class MockItemContent(
    private val items: List<NetworkMock>,
    private val state: RuleListSnapshot,
    private val onFirst: (String) -> Unit,
    private val onSecond: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.MockItem(index: Int) {
        val mock = items[index]
        val itemState = MockItemState(
            picked = mock.id in state.pickedIds,
            highlighted = mock.id == state.highlightedId,
            local = mock.id in state.localIds,
        )
        // Each action is remembered against its callback and mock, so the same object is reused
        // across recompositions until either key changes.
        val onClick = remember(onFirst, mock) { MockIdCallbackAction(onFirst, mock) }
        val onAlt = remember(onSecond, mock) { MockIdCallbackAltAction(onSecond, mock) }
        RuleRow(mock, itemState, onClick, onAlt)
    }
}
