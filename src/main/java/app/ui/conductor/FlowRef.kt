package app.ui.conductor

/**
 * Read-only holder; all three values are fixed at construction.
 */
class FlowRef(
    private val type: StepKind,
    private val label: String,
    private val active: Boolean
) {
    fun getType(): StepKind = type
    fun getLabel(): String = label
    fun isActive(): Boolean = active
}
