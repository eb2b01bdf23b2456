package app.ui.conductor

class JumpToAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Forwards the step position in the named chain to jumpTo.
        browser.actions.jumpTo(name, index)
    }
}
