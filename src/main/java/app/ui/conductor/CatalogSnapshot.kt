package app.ui.conductor

/**
 * Immutable snapshot of catalogue data.
 *
 * @property metadata       Metadata record backing this snapshot.
 * @property entries        Ordered list of task catalogue entries.
 * @property indexByName    Integer lookup keyed by entry name.
 */
class CatalogSnapshot(
  val metadata:    UnitInfo,
  val entries :   List<RunLimitOptions>,
  val indexByName: Map<String, Int>,
)
