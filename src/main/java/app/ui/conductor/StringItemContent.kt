/*
 * Renders one string row of a lazy list by index, giving RemovedRuleRow a click action remembered
 * per callback and text, so the same action is reused across recompositions.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class StringItemContent(
    private val items: List<String>,
    private val onClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.StringItem(index: Int) {
        val text = items[index]
        val action = remember(onClick, text) { TextCallbackAction(onClick, text) }
        RemovedRuleRow(text, action)
    }
}
