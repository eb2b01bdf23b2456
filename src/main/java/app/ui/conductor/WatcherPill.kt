package app.ui.conductor

/**
 * One Stage pill: a run-limits entry with its lookup status.
 *
 * [problem] carries the ineligibility reason of a [LookupResult.INELIGIBLE] pill and is
 * null otherwise.
 */
data class WatcherPill(
    val id: String,
    val name: String,
    val trigger: String?,
    val status: LookupResult,
    val hits: Int,
    val problem: String? = null,
    val maxRuns: Int = 5,
) {
    /** The run-limit multiplier label (`"×N"`, `"×∞"`) or null for the plain default. */
    val maxRunsLabel: String? get() = PillBuilder.formatMultiplier(maxRuns)
}
