/*
 * Adapts index callbacks to list lookups. IndexedMapper passes the index and the element,
 * IndexedValueMapper only the element; an out-of-range index throws.
 */
package app.ui.conductor

/** 按索引取元素并交给 transform。 */
class IndexedMapper<T, R>(
    private val transform: (Int, T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = transform(index, items[index])
}

class IndexedValueMapper(
    private val mapper: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
