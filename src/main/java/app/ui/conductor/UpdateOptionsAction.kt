/*
 * Stores an edit supplied at call time, unlike the flag actions, which derive theirs from a
 * captured edit.
 */
package app.ui.conductor

/** 更新选项回调。 */
class UpdateOptionsAction(
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
    private val entryName: String,
) : (MockEdit) -> Unit {
    override fun invoke(edit: MockEdit) {
        browser.actions.updateOptions(name, index, entryName, edit)
    }
}
