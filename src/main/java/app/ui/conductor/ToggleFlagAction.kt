/*
 * Flips active on a copy of the edit captured at construction and stores it for the given name,
 * index and entry.
 */
package app.ui.conductor

/** active 标记切换。 */
class ToggleFlagAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
    private val entryName: String,
    private val edit: MockEdit,
) : () -> Unit {
    override fun invoke() {
        browser.actions.updateOptions(name, index, entryName, edit.copy(active = !edit.active))
    }
}
