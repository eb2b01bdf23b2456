/*
 * Records whether a step launches and clears state, as parsed by LaunchParser.
 */
package app.ui.conductor

data class StepLaunch(
    val launches: Boolean,
    val clearState: Boolean,
    val locked: Boolean = false,
) {
    fun clearsOnLaunch(): Boolean = launches && clearState

    companion object {
        val DEFAULT = StepLaunch(false, false)

        /**
         * Null or non-launch input yields DEFAULT, and a parsed launch is never locked.
         */
        fun parse(s: String?): StepLaunch {
            if (s != null && LaunchParser.isLaunch(s)) {
                return StepLaunch(true, LaunchParser.clearsState(s))
            }
            return DEFAULT
        }
    }
}
