/*
 * Holds the callbacks and optional data that StepCard reads. Only onStart is required; optional
 * actions default to null, and onOpen, onRetry and onItemSelected default to no-ops.
 */
package app.ui.conductor

class StepCardState(
    val onStart: () -> Unit,
    val onStop: (() -> Unit)? = null,
    val onPause: (() -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
    val info: ContextMenuState? = null,
    val onOpen: () -> Unit = { },
    val onRetry: () -> Unit = { },
    val onCancel: (() -> Unit)? = null,
    val onConfirm: (() -> Unit)? = null,
    val item: FileOperation? = null,
    val onItemSelected: (FileOperation) -> Unit = { },
)
