package app.ui.conductor

/**
 * What the watcher panel shows, read once.
 *
 * @property owner    The scenario or chain whose watchers these are.
 * @property watchers Its watchers with their run limits, in order.
 * @property hits     How often each watcher fired in the owner's last run, by unit.
 */
class WatcherPanelSnapshot(
  val owner:    UnitInfo,
  val watchers: List<RunLimitOptions>,
  val hits:     Map<String, Int>,
)
