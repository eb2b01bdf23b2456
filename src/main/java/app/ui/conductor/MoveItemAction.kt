/*
 * Forwards each from/to swap produced while dragging to moveItem on chainName.
 */
package app.ui.conductor

/** 拖拽时的索引交换回调。 */
class MoveItemAction(
    private val browser: BrowserState,
    private val chainName: String,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        browser.actions.moveItem(chainName, from, to)
    }
}
