/*
 * Renders a step card from StepCardState. A blocking info state shows only retry/continue actions
 * and details. Otherwise the card shows any info, an item row when disabled, and the full action
 * set.
 */
package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun StepCard(
    state: StepCardState,
    enabled: Boolean,
    expanded: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val info = state.info
    // True only when info exists and reports itself blocking; a null info takes the regular path.
    val infoOk = info != null && info.isBlocking()
    // A blocking info state replaces the regular card content
    if (infoOk) {
        StepActions(
            onRetry = state.onRetry,
            showContinue = info != null && info.status() != ContextMenuState.Status.COMPLETED,
        )
        StepDetails(info, state.onOpen)
        // Returning here stops the regular actions from also being drawn.
        return
    }
    if (info != null) StepDetails(info, state.onOpen)

    // The item row shows only when the card is disabled and an item is set, and selecting it
    // passes that item back.
    if (!enabled) {
        val item = state.item
        if (item != null) StepItemRow(item = item, onOpen = { state.onItemSelected(item) }, modifier = modifier)
    }
    StepActions(
        enabled = enabled,
        expanded = expanded,
        onStart = state.onStart,
        onStop = state.onStop,
        onPause = state.onPause,
        onDismiss = state.onDismiss,
        onCancel = state.onCancel,
        onConfirm = state.onConfirm,
        onClick = onClick,
    )
}
