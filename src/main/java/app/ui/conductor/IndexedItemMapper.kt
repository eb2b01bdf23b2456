/*
 * Turns an index into transform(index, items[index]), so callers supplying only an index get both
 * values.
 */
package app.ui.conductor

class IndexedItemMapper(
    private val transform: (Int, String) -> Any?,
    private val items: List<String>,
) : ((Int) -> Any?) {
    fun mapIndexed(i: Int): Any? = transform(i, items[i])

    override fun invoke(p1: Int): Any? = mapIndexed(p1)
}
