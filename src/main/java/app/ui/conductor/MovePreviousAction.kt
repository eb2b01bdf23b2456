/*
 * Moves the step at index one place earlier in the named chain.
 */
package app.ui.conductor

/** 上移一步。 */
class MovePreviousAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        browser.actions.moveItem(name, index, index - 1)
    }
}
