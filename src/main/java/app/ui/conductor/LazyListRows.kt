/*
 * Helpers for lazy lists: duplicate-aware item keys, a centered muted message card, scrolling a
 * chosen row into view, and trailing label and add rows. The scroll helper runs once per index
 * change.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.InlineButton
import ge.devtool.app.ui.chrome.InsetCard

// Builds "prefix:value:n" keys, where n counts earlier occurrences of the same value.
fun numberDuplicates(prefix: String, values: List<String>): List<String> {
    val counts = mutableMapOf<String, Int>()
    // getOrElse yields the prior count, then also stores it plus one, so prefix "r" with [a, b, a]
    // gives r:a:0, r:b:0, r:a:1.
    return values.map { value -> "$prefix:$value:${counts.getOrElse(value) { 0 }.also { counts[value] = it + 1 }}" }
}

@Composable
internal fun InsetMessageCard(text: String, modifier: Modifier) {
    InsetCard(modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text, color = ConductorChromeTokens.textMuted, fontSize = 13.sp)
        }
    }
}

// Scrolls the item at index into the middle of the viewport unless it is already fully visible.
@Composable
internal fun centerItemIfHidden(listState: LazyListState, index: Int) {
    // Keyed only on index, so it does not rerun when the list changes but the index stays the
    // same.
    LaunchedEffect(index) {
        // A negative index means nothing is selected.
        if (index < 0) return@LaunchedEffect
        val info = listState.layoutInfo
        val visible = info.visibleItemsInfo.firstOrNull { it.index == index }
        // Scrolls when the item is not laid out or is clipped at either edge.
        if (visible == null || visible.offset < info.viewportStartOffset || visible.offset + visible.size > info.viewportEndOffset) {
            val viewport = info.viewportEndOffset - info.viewportStartOffset
            // Uses the item's own size, else the first visible item's size, else a quarter of the
            // viewport. With viewport 800 and size 200 the offset is -300, which centers the item.
            val size = visible?.size ?: info.visibleItemsInfo.firstOrNull()?.size ?: viewport / 4
            listState.animateScrollToItem(index, scrollOffset = -((viewport - size) / 2))
        }
    }
}

fun LazyListScope.addItems(
    showLabel: Boolean,
    label: String,
    onAdd: () -> Unit,
) {
    if (showLabel) item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text(label, color = ConductorChromeTokens.textMuted, fontSize = 12.sp) } }
    // The fixed key must stay unique within the list.
    item(key = "add-row") { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.CenterStart) { InlineButton("Add inline unit", onAdd) } }
}
