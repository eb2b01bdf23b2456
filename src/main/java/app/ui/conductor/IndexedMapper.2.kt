package app.ui.conductor

/**
 * Throws IndexOutOfBoundsException when index is outside items.
 */
class IndexedMapper(
    private val mapper: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
