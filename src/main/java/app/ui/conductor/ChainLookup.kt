/*
 * Looks up a chain entry by key through the browser state's chain method.
 */
package app.ui.conductor

/** 按键解析 chain。 */
class ChainLookup(private val receiver: BrowserState) : (String) -> ChainEntry? {
    override fun invoke(key: String) = receiver.chain(key)
}
