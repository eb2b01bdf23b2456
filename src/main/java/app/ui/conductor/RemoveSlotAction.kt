package app.ui.conductor

/**
 * Name and index are fixed when the action is built, not looked up when it runs.
 */
class RemoveSlotAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Removes the step at this position from the named chain.
        browser.actions.removeItem(name, index)
    }
}
