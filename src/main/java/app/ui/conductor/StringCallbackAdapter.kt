/*
 * Passes each string straight through to the wrapped callback.
 */
package app.ui.conductor

/** 转发 String 回调。 */
class StringCallbackAdapter(private val callback: (String) -> Unit) : (String) -> Unit {
    override fun invoke(value: String) = callback(value)
}
