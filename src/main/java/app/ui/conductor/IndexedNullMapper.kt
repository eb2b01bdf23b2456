package app.ui.conductor

/** 读取 index 处元素后恒返回 `null` 的索引映射。 */
class IndexedNullMapper(private val items: List<Any>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The read is kept so an out-of-range index still throws instead of returning null.
        items[index]
        return null
    }
}
