package app.ui.conductor

import ge.devtool.app.model.NetworkMock

/**
 * Holds watcher values for a single read; mock lists and name sets are kept as given.
 */
class WatcherSnapshot(
    val networkMocks: List<NetworkMock>,
    val headerNames: Set<String>,
    val orderedKeys: List<String>,
    val selectedNames: Set<String>,
    val title: String?,
    val enabled: Boolean,
)
