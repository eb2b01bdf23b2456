/*
 * Treats flag as three-valued: true becomes null, while null or false becomes true, so false is
 * never written back.
 */
package app.ui.conductor

/** flag 标记切换：为 true 时清为 null，否则设为 true。 */
class SetFlagAction(
    private val edit: MockEdit,
    private val browser: BrowserState,
    private val name: String,
    private val index: Int,
    private val entryName: String,
) : () -> Unit {
    override fun invoke() {
        browser.actions.updateOptions(name, index, entryName, edit.copy(flag = if (edit.flag == true) null else true))
    }
}
