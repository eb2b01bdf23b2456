package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.uiId

// Step list available to the composition; empty unless a caller provides one.
val LocalScenarioSteps: ProvidableCompositionLocal<List<ScenarioStep>> = compositionLocalOf { emptyList() }

// One row per step, indented under its parent. Nothing is painted for an empty list.
@Composable
fun StepList(steps: List<ScenarioStep>) {
    // Returning before the Column means an empty list takes no padding or space at all.
    if (steps.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 44.dp, end = 10.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        steps.forEach { HitLineRow(it) }
    }
}

// Step row with an eye icon and dim text, bordered red when the step failed. The tooltip
// explains the failure, or that the step ran while its parent waited.
@Composable
private fun HitLineRow(step: ScenarioStep) {
    // Failure is judged only by a non-null error, not by the capped flag, so the red border and
    // failure tooltip follow the error alone.
    val failed = step.error != null
    val tooltip = if (failed) "Failed, step went on: ${step.error}" else "Ran while this step waited"
    ChromeTooltip(tooltip) {
        Row(
            modifier = Modifier
                .uiId("scenario.watcherHitLine")
                .background(ConductorChromeTokens.accentBg, RoundedCornerShape(5.dp))
                .border(
                    1.dp,
                    if (failed) ConductorChromeTokens.redBorder else ConductorChromeTokens.accentBorder,
                    RoundedCornerShape(5.dp),
                )
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(ConductorIcons.eye, size = 11.dp, tint = ConductorChromeTokens.indigo)
            // The text is kept to one line and cut with an ellipsis, so a long name can hide the
            // status; the tooltip still shows the error.
            Text(
                hitLineText(step),
                color = ConductorChromeTokens.textDim,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// "<name> · <status>", followed by " · <duration>" when the step ran and has a duration.
fun hitLineText(step: ScenarioStep): String {
    // Capped is checked first, so a capped step reads "capped, not run" even when it also carries
    // an error.
    val status = if (step.capped) "capped, not run" else if (step.error != null) "failed" else "ran"
    // A capped step never shows a duration, even if durationMs is set. A null duration adds
    // nothing to the text.
    val duration = step.durationMs
        ?.takeIf { !step.capped }
        ?.let { " \u00b7 " + DurationFormat.format(it) }
        ?: ""
    // A step named "lint" with an error and no duration yields "lint · failed". The separator is a
    // middle dot with a space on each side.
    return step.name + " \u00b7 " + status + duration
}
