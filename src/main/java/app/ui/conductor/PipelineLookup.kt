/*
 * Looks up a pipeline flow by key through the browser state.
 */
package app.ui.conductor

/** 按键解析 pipeline。 */
class PipelineLookup(private val receiver: BrowserState) : (String) -> ChainFlow? {
    override fun invoke(key: String) = receiver.pipeline(key)
}
