/*
 * Builds the header for one chain entry as a single row. The left block holds the kind icon, a
 * "CHAIN ·" caption with the label, the title with its scenario count and an injected action, and
 * the run counts. The right column holds the elapsed time with the clear and pin buttons, and
 * below them the mock picker and step card. Every value comes from the parameters, and the
 * caller's callbacks are passed straight to the child controls. The derived flag isWarn feeds four
 * places: the timing calculation, the duration color, the Clear button's enabled state and the
 * step card's enabled state.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.countLabel
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

// Header of a chain entry: label and title, run counts, timing, clear/pin actions,
// mock picker and coverage chip.
@Composable
fun ChainHeader(
    entry: ChainEntry,
    mode: ChainMode,
    label: String?,
    startedAt: Long,
    endedAt: Long,
    passed: Int,
    failed: Int,
    skipped: Int,
    step: StepCardState,
    onOpen: () -> Unit,
    onClear: () -> Unit,
    pinned: Boolean,
    onPin: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Only ChainMode.Running sets this flag; every other mode is treated as not running.
    val isWarn = mode == ChainMode.Running
    // ChainTimingCalc combines the running flag with both timestamps, and the result is used as a
    // duration. When it is zero or less, the clock is hidden further down.
    val timing = ChainTimingCalc.timing(isWarn, startedAt, endedAt)
    // A null label falls back to a fixed caption, which is upper-cased when it is drawn.
    val displayLabel = label ?: "cross-team scenario"
    // The 40dp spacing keeps a fixed gap between the growing left block and the right-hand
    // controls.
    Row(
        modifier = Modifier
            .uiId("chain.header")
            .fillMaxWidth()
            .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this block all the width the right column leaves, so a long title
        // shrinks here instead of pushing the buttons out of the row.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KindIcon(ChainKind.Chain)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "CHAIN · ",
                        color = ConductorChromeTokens.textFaint,
                        style = tightTextStyle(
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.5.sp, fontFamily = AppFonts.mono,
                        ),
                    )
                    Text(
                        text = displayLabel.uppercase(),
                        color = ConductorChromeTokens.textMuted,
                        style = tightTextStyle(
                            fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp, fontFamily = AppFonts.mono,
                        ),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets the title take only the width it needs, up to what
                    // remains. With maxLines = 1, a long title is cut at one line so the scenario
                    // count and the header action stay visible.
                    Text(
                        entry.title(),
                        modifier = Modifier.weight(1f, fill = false),
                        color = ConductorChromeTokens.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The count is read from entry.scenarios() on each composition, and an empty
                    // list shows "0 scenarios". The same list decides whether the step card is
                    // expanded.
                    countLabel("${entry.scenarios().size} scenarios")
                    // Extra header content supplied through the composition local
                    LocalChainHeaderAction.current()
                }
                // The whole counts row is left out while all three counts are zero. Otherwise,
                // only the positive counts appear. For example, passed = 3, failed = 0 and skipped
                // = 1 shows "3 passed" and "1 skipped".
                if (passed + failed + skipped > 0) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (passed > 0) {
                            Text("$passed passed", color = ConductorChromeTokens.pass,
                                style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
                        }
                        if (failed > 0) {
                            Text("$failed failed", color = ConductorChromeTokens.fail,
                                style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
                        }
                        if (skipped > 0) {
                            Text("$skipped skipped", color = ConductorChromeTokens.textMuted,
                                style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
                        }
                    }
                }
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A timing of zero or less hides both the clock icon and the duration text.
                if (timing > 0) {
                    Row(
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(ConductorIcons.Clock, size = 11.dp, tint = ConductorChromeTokens.textFaint)
                        // The duration takes the warning color while the chain runs and the normal
                        // text color otherwise.
                        Text(DurationFormat.format(timing),
                            color = if (isWarn) ConductorChromeTokens.warn else ConductorChromeTokens.text,
                            style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
                    }
                }
                // Clearing is disabled while the chain runs, and the same flag also tints the
                // duration and makes StepCard offer Stop.
                ClearButton(onClear, enabled = !isWarn)
                // The pinned state is owned by the caller. This button only shows the current
                // value and reports taps through onPin.
                PinButton(pinned, onPin)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The picker gets the entry's mocks, and the selected one is reported to the
                // caller as a String through onSelect.
                MockPicker(entry.mocks(), onSelect)
                // The card is expanded whenever the entry has at least one scenario. Clicks go to
                // onOpen whether or not the card is enabled.
                StepCard(
                    state = step,
                    enabled = isWarn,
                    expanded = entry.scenarios().isNotEmpty(),
                    modifier = Modifier.uiId("chain.coverageChip"),
                    onClick = onOpen,
                )
            }
        }
    }
}
