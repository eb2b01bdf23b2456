/*
 * Draws a single header row for a scenario chain, with a weighted left group of text and a right
 * group of controls. The composable reads `mode`, `startMs` and `endMs` to work out whether a run
 * is in progress and how long it has taken. It then passes those values to the duration label, the
 * Clear button and the `StepCard`. The other inputs and callbacks go straight to the child
 * composables without change.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * The Scenario header bar:
 *   left:  "Scenario" label, scenario name, unit count and pass/fail/skip counts.
 *   right: duration, clear, pin, mock picker and coverage chip.
 */
@Composable
fun ScenarioHeader(
    chain: ChainFlow,
    mode: ChainMode,
    detail: String?,
    startMs: Long,
    endMs: Long,
    passed: Int,
    failed: Int,
    skipped: Int,
    stepState: StepState,
    onStart: () -> Unit,
    onClear: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onToggleSelect: (String) -> Unit,
) {
    // Only `ChainMode.Running` counts as running. Every other mode enables Clear and gives the
    // duration the normal text colour.
    val running = mode == ChainMode.Running
    // elapsedMillis is 0 for a run never started; a result of zero or less hides the
    // duration label below.
    val durationMs = elapsedMillis(running, startMs, endMs)
    // The left group has weight 1f, so it takes all the spare width and the right-hand controls
    // keep their natural size.
    Row(
        modifier = Modifier.uiId("scenario.header").fillMaxWidth()
            .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // left: "Scenario" label, name, unit count and result counts.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Scenario", color = ConductorChromeTokens.PillBg.indigoFg, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Only the name has weight and ellipsis inside the left row, so a long name shrinks
            // before the counts are pushed out of view.
            Text(chain.name, color = ConductorChromeTokens.text, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            // With detail "cached" and 3 steps, the text reads "3 units · cached". With a null
            // detail, it reads "3 units".
            val metaDetail = detail?.let { " · $it" } ?: ""
            Text(
                "${chain.steps.size} units$metaDetail",
                color = ConductorChromeTokens.textDim, fontSize = 12.sp, maxLines = 1,
            )
            // The count texts are emitted straight into this Row, so they line up after the unit
            // count with the same 8dp spacing.
            ResultCounts(passed, failed, skipped)
        }
        // right: duration · clear · pin · mock picker · coverage chip.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A duration of zero or less leaves out the whole label, icon included.
            if (durationMs > 0) DurationLabel(durationMs, running)
            // Clearing is disabled while running, so results cannot be wiped mid-run.
            ClearButton(
                onClick = onClear,
                enabled = !running,
            )
            PinButton(pinned = pinned, onClick = onTogglePin)
            // The mock picker gets the chain's `preMocks` and forwards the String selection
            // callback unchanged.
            MockPicker(chain.preMocks, onToggleSelect)
            // The chip offers Stop during a run and cannot start a scenario with no steps.
            StepCard(
                state = stepState,
                enabled = running,
                expanded = chain.steps.isNotEmpty(),
                modifier = Modifier.uiId("scenario.coverageChip"),
                onClick = onStart,
            )
        }
    }
}

@Composable
private fun ResultCounts(passed: Int, failed: Int, skipped: Int) {
    // The style is built once and shared by all three texts.
    val sizing = tightTextStyle(12.sp)
    // Each count is shown only when it is positive. For example, passed=4, failed=0, skipped=1
    // renders "4 passed" and "1 skipped", and all zeros render nothing.
    if (passed > 0) Text("$passed passed", color = ConductorChromeTokens.pass, maxLines = 1, style = sizing)
    if (failed > 0) Text("$failed failed", color = ConductorChromeTokens.fail, maxLines = 1, style = sizing)
    if (skipped > 0) Text("$skipped skipped", color = ConductorChromeTokens.textMuted, maxLines = 1, style = sizing)
}

@Composable
private fun DurationLabel(durationMs: Long, running: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Icon(ConductorIcons.Clock, size = 11.dp,
            tint = ConductorChromeTokens.textFaint)
        // The formatted text uses the warn colour while running and the plain text colour once the
        // run has ended.
        Text(
            DurationFormat.format(durationMs),
            color = if (running) ConductorChromeTokens.warn
                else ConductorChromeTokens.text,
            maxLines = 1,
            style = tightTextStyle(12.sp),
        )
    }
}
