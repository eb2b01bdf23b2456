package app.ui.conductor

/**
 * Pill / candidate view-model builder.
 *
 * Pure helpers that turn the run-limits table, the loaded entries, the resolved
 * [BrowserState] and the [LoadState] map into `List<WatcherPill>` and
 * `List<WatcherCandidate>`, plus the labels shown beside them. No Android types.
 */
object PillBuilder {

    /** Builds a load state for every entry, keyed by entry id. */
    fun buildStates(entries: List<WatcherEntry>): Map<String, LoadState> =
        entries.associate { entry ->
            entry.id to LoadState.of(entry.id, entry.name, entry.trigger, assumeEligible = true)
        }

    fun buildPills(
        runLimits: List<RunLimitOptions>,
        entries: List<WatcherEntry>,
        states: Map<String, LoadState>,
        hits: Map<String, Int>,
    ): List<WatcherPill> = runLimits.map { runLimit ->
        val id = runLimit.id
        // Pills follow the run-limits order, not the entries order; a linear lookup per pill makes
        // this O(pills × entries).
        val entry = entries.firstOrNull { it.id == id }
        if (entry == null) {
            // A run-limits id that matches no loaded watcher is shown as missing.
            WatcherPill(
                id = id,
                name = id.substringAfterLast('/').substringBeforeLast('.'),
                trigger = null,
                status = LookupResult.MISSING,
                hits = 0,
                maxRuns = runLimit.maxRuns,
            )
        } else {
            // A watcher with no recorded hits counts as zero, so it shows as READY rather than
            // HIT.
            val hitCount = hits[id] ?: 0
            val state = states[id]
            // Ineligibility wins over the hit count: such a pill never shows HIT and carries no
            // trigger.
            if (state is LoadState.IneligibleState) {
                WatcherPill(
                    id = id,
                    name = entry.name,
                    trigger = null,
                    status = LookupResult.INELIGIBLE,
                    hits = hitCount,
                    problem = state.reason,
                    maxRuns = runLimit.maxRuns,
                )
            } else {
                // A state that is neither ineligible nor ready, or no state at all, still yields a
                // pill with a null trigger.
                WatcherPill(
                    id = id,
                    name = entry.name,
                    trigger = (state as? LoadState.ReadyState)?.trigger,
                    status = if (hitCount > 0) LookupResult.HIT else LookupResult.READY,
                    hits = hitCount,
                    maxRuns = runLimit.maxRuns,
                )
            }
        }
    }

    /**
     * Loaded entries not on Stage, sorted by name and each paired with its containing
     * folder. Only entries with a ready state are listed.
     */
    fun buildCandidates(
        browser: BrowserState,
        runLimits: List<RunLimitOptions>,
        states: Map<String, LoadState>,
    ): List<WatcherCandidate> {
        // Ids already on Stage are excluded so a watcher is never offered twice.
        val onStage = Watchers.ids(runLimits).toSet()
        return browser.entries
            .filterNot { it.id in onStage }
            .sortedWith(NameComparator())
            .mapNotNull { entry ->
                // Entries without a ready state are skipped.
                val state = states[entry.id] as? LoadState.ReadyState ?: return@mapNotNull null
                // Sorting happens before readiness filtering, so skipped entries do not disturb
                // the name order.
                WatcherCandidate(
                    id = entry.id,
                    name = entry.name,
                    parent = browser.dependencyOf(entry.id)?.parent ?: "root",
                    trigger = entry.trigger,
                    readableTrigger = state.trigger,
                    problem = state.problem,
                )
            }
    }

    /**
     * The run-limit multiplier label (`"×N"`) or the unlimited label (`"×∞"`) for a
     * stored cap; the default of 5 shows plain (no multiplier).
     */
    fun formatMultiplier(maxRuns: Int): String? = when (maxRuns) {
        // The default cap of 5 returns null so the pill shows no multiplier; 3 gives "×3".
        5 -> null
        // A stored cap of 0 means unlimited, matching "No limit" in formatMaxRuns.
        0 -> "×∞"
        else -> "×$maxRuns"
    }

    /** The run-limit label shown beside the count. */
    fun formatMaxRuns(maxRuns: Int): String =
        if (maxRuns == 0) "No limit" else maxRuns.toString()

    /**
     * Warning text for commands after the `if` that are ignored. Returns null when none
     * are ignored.
     */
    fun formatIgnoredCommands(ignored: Int): String? = when {
        // Negative counts are treated like zero and produce no warning.
        ignored <= 0 -> null
        ignored == 1 -> "1 command after the if is ignored"
        else -> "$ignored commands after the if are ignored"
    }

    /** True when there are entries but no load states at all. */
    fun isAllUnresolved(entries: List<WatcherEntry>, states: Map<String, LoadState>): Boolean =
        states.isEmpty() && entries.isNotEmpty()

    /**
     * Filters candidates by a case-insensitive match on name, parent or readable trigger;
     * a blank query returns the list unchanged.
     */
    fun filterByQuery(candidates: List<WatcherCandidate>, query: String): List<WatcherCandidate> {
        // Surrounding whitespace is ignored, so "  ab " matches like "ab" and a whitespace-only
        // query returns every candidate.
        val q = query.trim()
        if (q.isEmpty()) return candidates
        return candidates.filter {
            it.name.contains(q, ignoreCase = true) ||
                it.parent.contains(q, ignoreCase = true) ||
                it.readableTrigger.contains(q, ignoreCase = true)
        }
    }

    /**
     * Names are compared lowercased, so "beta" sorts before "Gamma"; ties keep their browser order
     * because sortedWith is stable.
     */
    private class NameComparator : Comparator<WatcherEntry> {
        override fun compare(a: WatcherEntry, b: WatcherEntry): Int =
            compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
