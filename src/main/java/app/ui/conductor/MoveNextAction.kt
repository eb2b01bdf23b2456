/*
 * Moves the step at index one place later in the named chain.
 */
package app.ui.conductor

/** 下移一步。 */
class MoveNextAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        browser.actions.moveItem(name, index, index + 1)
    }
}
