package ge.devtool.app.ui.fonts

import androidx.compose.ui.text.font.FontFamily

/** The app's font families: the monospace face is used for counts, codes and durations. */
object AppFonts {
    /**
     * Digits take equal width in a monospace face, so counts and durations do not shift as they
     * change.
     */
    val mono: FontFamily = FontFamily.Monospace
}
