package app.ui.conductor

/**
 * Read-only holder; all three values are fixed at construction. [missing] marks a step whose
 * scenario, unit or chain is gone.
 */
class FlowRef(
    val type: StepKind,
    val label: String,
    val missing: Boolean
)
