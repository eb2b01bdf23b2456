/*
 * Maps every index to null, but still reads items[i], so an out-of-range index fails as the list's
 * get does.
 */
package app.ui.conductor

class NullItemMapper(
    private val items: List<String>,
) : ((Int) -> Any?) {
    fun mapToNull(i: Int): Any? {
        items[i]
        return null
    }

    override fun invoke(p1: Int): Any? = mapToNull(p1)
}
