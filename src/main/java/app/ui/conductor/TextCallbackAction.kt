/*
 * Binds a fixed text to a callback, giving a no-argument action that passes that text.
 */
package app.ui.conductor

internal class TextCallbackAction(
    private val onText: (String) -> Unit,
    private val text: String,
) : () -> Unit {
    override fun invoke() = onText(text)
}
