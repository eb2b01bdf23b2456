/*
 * A shared function that ignores its argument and always returns null.
 */
package app.ui.conductor

object NullMapper : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
