package app.ui.conductor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Off-main counterpart to [WatchStatus.toStateMap].
 */
suspend fun List<WatcherEntry>.toStateMapAsync(): Map<String, LoadState> =
  withContext(Dispatchers.Default) { WatchStatus.toStateMap(this@toStateMapAsync) }
