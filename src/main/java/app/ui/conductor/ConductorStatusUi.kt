/*
 * Builds the Compose pieces of a step card in a chain view: styling a card from its StepUiState, a
 * drag grip that reports vertical movement, and label and status rows whose colors, texts and dots
 * are chosen from a ChainMode. The status helpers each branch on the same ChainMode value, and
 * statusColor and statusRow also take a failure flag or report path that can override or extend
 * that choice. Drag callbacks flow out of ResizeHandle to the caller, which is expected to feed
 * the result back in as StepUiState.offsetY.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ChromeTextTooltip
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.runningColor
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.fonts.AppFonts

/**
 * The when has no else branch, so a new ChainMode value will not compile until it gets a badge
 * style here.
 */
internal fun ChainMode.toVariant(): BadgeStyle = when (this) {
    ChainMode.Idle -> BadgeStyle.Neutral
    ChainMode.Passed -> BadgeStyle.Success
    ChainMode.Failed -> BadgeStyle.Danger
    ChainMode.Skipped -> BadgeStyle.Muted
    ChainMode.Running -> BadgeStyle.Info
}

@Composable
internal fun Modifier.cardModifier(uiState: StepUiState, interactionSource: MutableInteractionSource): Modifier {
    // Branch order matters: a step that is both current and done gets bg1, not bg2, because
    // isCurrent is tested first.
    val fill = when {
        uiState.isCurrent -> ConductorChromeTokens.bg1
        uiState.isFocused -> ConductorChromeTokens.bg1
        uiState.isDone -> ConductorChromeTokens.bg2
        else -> Color.Transparent
    }
    // Done-only cards still get a 1dp border, but in a transparent color, so card sizes stay the
    // same in every state.
    val border = when {
        uiState.isCurrent -> ConductorChromeTokens.indigo
        uiState.isFocused -> ConductorChromeTokens.border
        else -> Color.Transparent
    }
    val shape = RoundedCornerShape(10.dp)
    val divider = ConductorChromeTokens.line2
    // The shadow is applied before clip, so the clip does not cut the shadow away.
    val elevation = if (uiState.isCurrent) Modifier.shadow(8.dp, RoundedCornerShape(10.dp)) else Modifier
    // offsetY is in pixels and offset comes first, so the shadow, fill and border all move
    // together while the card keeps its layout slot.
    return fillMaxWidth()
        .offset { IntOffset(0, uiState.offsetY) }
        .then(elevation)
        .clip(shape)
        .background(fill)
        .border(1.dp, border, shape)
        .drawBehind {
            // Bottom divider, only on cards that are neither focused nor done
            if (uiState.isFocused || uiState.isDone) return@drawBehind
            // A 1dp stroke is centred on lineY, so placing it 0.5dp above the bottom keeps the
            // whole stroke inside the clipped shape.
            val lineY = size.height - 0.5f.dp.toPx()
            // The line is inset 12dp from each side, so it never touches the rounded corners.
            drawLine(
                color = divider,
                start = Offset(12.dp.toPx(), lineY),
                end = Offset(size.width - 12.dp.toPx(), lineY),
                strokeWidth = 1.dp.toPx(),
            )
        }
        .hoverable(interactionSource)
}

@Composable
internal fun ResizeHandle(onStart: () -> Unit, onDrag: (Float) -> Unit, onEnd: () -> Unit) {
    // The 16dp-wide outer box centres a 14dp-wide touch area.
    Box(Modifier.size(width = 16.dp, height = 22.dp), contentAlignment = Alignment.Center) {
        // pointerInput(Unit) never restarts on recomposition, so these updated states let its
        // gesture coroutine call the newest callbacks instead of the ones from the first
        // composition.
        val latestOnStart by rememberUpdatedState(onStart)
        val latestOnDrag by rememberUpdatedState(onDrag)
        val latestOnEnd by rememberUpdatedState(onEnd)
        Box(
            Modifier
                .size(width = 14.dp, height = 22.dp)
                .pointerHoverIcon(PointerIcon.Crosshair)
                .pointerInput(Unit) {
                    // Cancel also calls onEnd, so the caller's drag state is closed however the
                    // gesture stops. Each change is consumed, and only the y component reaches the
                    // caller.
                    detectDragGestures(
                        onDragStart = { latestOnStart() },
                        onDragEnd = { latestOnEnd() },
                        onDragCancel = { latestOnEnd() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            latestOnDrag(dragAmount.y)
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Grip made of three rows of two dots
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Three rows of two 2dp dots with 2dp gaps make a grip 6dp wide and 10dp tall.
                repeat(3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                        repeat(2) {
                            Box(
                                Modifier
                                    .size(2.dp)
                                    .clip(RoundedCornerShape(1.dp))
                                    .background(ConductorChromeTokens.textFaint),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun statusColor(failed: Boolean, status: ChainMode): Color = when {
    failed -> ConductorChromeTokens.fail
    status == ChainMode.Skipped -> ConductorChromeTokens.textMuted
    status == ChainMode.Running -> runningColor()
    else -> ConductorChromeTokens.text
}

@Composable
internal fun indexedLabelRow(index: Int, text: String, color: Color, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // Pads to two digits: 3 shows as "03", while 123 stays "123".
        Text("%02d".format(index), color = ConductorChromeTokens.textMuted, style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
        // The label is capped at two lines and ends in an ellipsis when cut.
        ChromeTextTooltip(text) { onTextLayout ->
            Text(
                text = text,
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                onTextLayout = onTextLayout,
                style = tightTextStyle(14.sp, FontWeight.Medium).copy(lineHeight = 18.sp),
            )
        }
        // Caller content sits in the same FlowRow, so it wraps below the label when the width runs
        // out.
        content()
    }
}

/**
 * Idle, Skipped and Failed show caller-supplied text, and only Passed and Running add a duration.
 */
internal fun statusText(status: ChainMode, runtimeMs: Long, message: String, disabledLabel: String, idleLabel: String): String = when (status) {
    ChainMode.Idle -> idleLabel
    // Passed clamps a negative runtime to 0, so -5 is formatted as 0; Running passes runtimeMs
    // through unchanged.
    ChainMode.Passed -> "passed  ${DurationFormat.format(if (runtimeMs > 0) runtimeMs else 0)}"
    ChainMode.Failed -> message
    ChainMode.Skipped -> disabledLabel
    ChainMode.Running -> "running…  ${DurationFormat.format(runtimeMs)}"
}

@Composable
internal fun statusRow(status: ChainMode, message: String, reportPath: String?, onReport: () -> Unit) {
    // A report button needs both Failed status and a non-null path; a passed step with a path gets
    // no button.
    val showReport = status == ChainMode.Failed && reportPath != null
    // With an empty message and no button the row is skipped entirely, so even the pass dot is not
    // drawn.
    if (message.isEmpty() && !showReport) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        when (status) {
            ChainMode.Passed -> statusDot(ConductorChromeTokens.pass)
            ChainMode.Failed -> statusDot(ConductorChromeTokens.fail)
            else -> Unit
        }
        val color = when (status) {
            ChainMode.Failed -> ConductorChromeTokens.fail
            ChainMode.Running -> ConductorChromeTokens.indigo
            else -> ConductorChromeTokens.textMuted
        }
        // weight(1f, false) lets a long message shrink to leave room for the button without
        // forcing it to fill the row.
        if (message.isNotEmpty()) ChromeTextTooltip(message, Modifier.weight(1f, false)) { onTextLayout ->
            Text(
                text = message,
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                onTextLayout = onTextLayout,
                style = tightTextStyle(12.sp).copy(lineHeight = 16.sp),
            )
        }
        if (showReport) failButton(onReport)
    }
}

@Composable
internal fun statusDot(color: Color) {
    // A 6dp filled circle in the given color.
    Box(Modifier.size(6.dp).clip(CircleShape).background(color))
}

@Composable
internal fun unitStateNotice(launchApp: StepLaunch, onToggleCleanState: () -> Unit) {
    // When unlocked, the chip is wired to the toggle callback; when locked, the same chip gets an
    // empty callback and a tooltip naming where the value is set.
    if (!launchApp.locked) {
        refreshChip(launchApp.clearState, "Clean state", onToggleCleanState)
        return
    }
    ChromeTooltip("Set in the unit's launchApp") {
        refreshChip(launchApp.clearState, "Clean state", {})
    }
}
