package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIconButton
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.SegmentedControl
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

import java.util.Locale

internal fun labelFor(status: Status): String =
    when (status) {
        Status.ALWAYS -> "always"
        Status.PREV_PASSED -> "prev passed"
        Status.PREV_FAILED -> "prev failed"
        Status.ANY_FAILED -> "any failed"
        Status.ALL_PASSED -> "all passed"
    }

/**
 * Human phrasing of a step's non-default run settings: a [Status] that isn't plain "always",
 * an "if it fails: continue" override, and any auto-retries. Null when everything is still
 * the default.
 */
fun describe(settings: MockEdit): String? =
    buildList {
        when (settings.runWhen) {
            // A step on the default condition adds no phrase, which keeps describe null when every
            // other setting is default too.
            Status.ALWAYS -> Unit // the default for "when does this run" — say nothing
            Status.PREV_PASSED -> add("Only if previous passed")
            Status.PREV_FAILED -> add("Only if previous failed")
            Status.ANY_FAILED -> add("Only if an earlier step failed")
            Status.ALL_PASSED -> add("Only if all earlier passed")
        }
        // Only CONTINUE is reported, since STOP is the default failure action and adds nothing to
        // the summary.
        if (settings.onFail == FailureAction.CONTINUE) add("Continues if it fails")
        if (settings.retries > 0) {
            // A zero or negative delay adds nothing, so two retries with no delay read "Retries
            // twice", and with 2500 ms they read "Retries twice after 2.5s".
            val delay = if (settings.retryDelay > 0) " after ${formatSeconds(settings.retryDelay)}" else ""
            add("Retries ${describeRetries(settings.retries)}$delay")
        }
    }.joinToString(" · ").ifEmpty { null }

/**
 * The step row's run-settings badge. When [settings] carries non-default run settings it shows
 * a wide button reading what they do ([describe]); otherwise it falls back to the slim
 * run-settings icon button, which stays transparent unless [visible], [hovered] or focused.
 */
@Composable
fun StepSummaryBadge(
    settings: MockEdit,
    visible: Boolean,
    hovered: Boolean,
    onClick: () -> Unit,
) {
    val summary = describe(settings)
    // Any non-default setting turns the slim icon into a labelled button, so the row shows what
    // the step does without opening the panel.
    if (summary != null) {
        // The width is capped at 200 dp so a long summary cannot crowd the row; the tooltip still
        // shows the full text.
        ChromeTooltip(summary) { WideButton(summary, true, onClick, Modifier.widthIn(max = 200.dp)) }
    } else {
        // Focus is tracked here because keyboard focus has to reveal the icon even when the row is
        // neither visible nor hovered; otherwise a focused button would stay at zero alpha.
        val hasFocus = remember { mutableStateOf(false) }
        // Alpha only hides the button visually, so it still takes its space and still receives
        // clicks and focus while it is transparent.
        Box(
            modifier =
                Modifier.alpha(
                    if (!visible && !hovered && !hasFocus.value) 0f else 1f,
                ).onFocusChanged { hasFocus.value = it.hasFocus },
        ) {
            ChromeTooltip("Run settings: when it runs, if it fails, retries") {
                ConductorIconButton(ConductorIcons.settings, "Run settings", onClick = onClick, size = 12.dp)
            }
        }
    }
}

// Small tight mono, shared by the panel's segment labels.
internal fun monoLabelStyle(): TextStyle =
    tightTextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = AppFonts.mono)

/**
 * The compact config panel for a step: run condition, failure action and retries, tagged
 * `step.config`. Each change is passed to [onChange] as an updated copy of [settings].
 */
@Composable
fun StepConfigPanel(
    settings: MockEdit,
    onChange: (MockEdit) -> Unit,
    stopLabel: String = "stop the scenario",
) {
    Column(
        modifier =
            Modifier
                .uiId("step.config")
                .fillMaxWidth()
                .padding(start = 56.dp, top = 6.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Framed surface holding the RUN WHEN / IF IT FAILS / RETRY rows.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(ConductorChromeTokens.panelSurface)
                    .border(1.dp, ConductorChromeTokens.panelBorder, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LabeledRow("RUN WHEN") {
                // This order sets the left-to-right order of the segments, with the default
                // "always" first.
                val options = listOf(Status.ALWAYS, Status.PREV_PASSED, Status.PREV_FAILED, Status.ANY_FAILED, Status.ALL_PASSED)
                SegmentedControl(
                    options = options,
                    selected = settings.runWhen,
                    onSelect = { onChange(settings.copy(runWhen = it)) },
                    renderLabel = { Text(labelFor(it), style = monoLabelStyle()) },
                )
            }
            LabeledRow("IF IT FAILS") { IfFailsContent(settings, onChange, stopLabel) }
            LabeledRow("RETRY") {
                // The segments offer only 0 to 3, so a stored retry count outside that range
                // matches no segment until the user picks one.
                SegmentedControl(
                    options = listOf(0, 1, 2, 3),
                    selected = settings.retries,
                    onSelect = { onChange(settings.copy(retries = it)) },
                    renderLabel = { content ->
                        Text(if (content == 0) "none" else "$content×", style = monoLabelStyle())
                    },
                )
            }
        }
    }
}

/**
 * A step's failure behaviour: "continue", or [stopLabel] marked with the fail-colored
 * status dot.
 */
@Composable
private fun IfFailsContent(
    settings: MockEdit,
    onChange: (MockEdit) -> Unit,
    stopLabel: String,
) {
    SegmentedControl(
        options = listOf(FailureAction.CONTINUE, FailureAction.STOP),
        selected = settings.onFail,
        onSelect = { onChange(settings.copy(onFail = it)) },
        renderLabel = { action ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the stop option gets the fail-coloured dot, which marks it as the choice
                // that ends the run.
                if (action == FailureAction.STOP) {
                    statusDot(ConductorChromeTokens.fail)
                }
                Text(if (action == FailureAction.CONTINUE) "continue" else stopLabel, style = monoLabelStyle())
            }
        },
    )
}

// Whole seconds print without a fraction, anything else with one decimal.
private fun formatSeconds(millis: Long): String =
    if (millis % 1000 == 0L) {
        "${millis / 1000}s"
    } else {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale, so 1500 ms prints
        // "1.5s" and never "1,5s"; 2000 ms takes the other branch and prints "2s".
        String.format(Locale.ROOT, "%.1fs", millis / 1000.0)
    }

// "once" / "twice" read better than digits; beyond twice, fall back to a count.
fun describeRetries(count: Int): String =
    when (count) {
        // The "none" case is kept so the function stays total, but describe calls it only when
        // retries are above zero.
        0 -> "none"
        1 -> "once"
        // Counts past two, and any negative count, fall through to "N times".
        2 -> "twice"
        else -> "$count times"
    }

// A small caps caption in a fixed-width column, with its control beside it.
@Composable
private fun LabeledRow(
    label: String,
    content: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = ConductorChromeTokens.textMuted,
            style =
                tightTextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                    fontFamily = AppFonts.mono,
                ),
            modifier = Modifier.width(96.dp),
        )
        content()
    }
}
