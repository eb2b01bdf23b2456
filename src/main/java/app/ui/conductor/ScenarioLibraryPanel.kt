/*
 * Builds the flow library panel: a header whose pill shows the selected count over the total entry
 * count, a divider, and a vertically scrolling list that passes the browser state, selected names,
 * and a remembered toggle state to WatcherList. Row helpers indent by depth and clip to a rounded
 * shape. ScenarioRowWithAction shows a hover fill, a status dot, an optional check, and a plus
 * button that appears on hover or focus. Selection fires through a press-timing modifier that
 * reacts only to double presses, not single clicks. rememberSelectCallback binds a value to the
 * callback supplied by LocalPanelCallback.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Sets the size of each row's plus button. Rows without leading content use this width as their
 * start padding instead of 8 dp.
 */
private val collapsedIconSize = 26.dp

@Composable
fun ScenarioLibrary(
    browserState: BrowserState,
    names: Set<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    // Remembered so the toggle state survives recomposition of the panel.
    val toggleState = remember { ToggleState() }
    Column(modifier.uiId("scenario.library")) {
        // The pill reads names.size over browserState.entries.size, so 3 names and 10 entries give
        // "3 / 10".
        LibraryPanelHeader(
            title = "Flow library",
            pillText = "${names.size} / ${browserState.entries.size}",

            onHide = onClose,
        )
        HDivider()
        // Scroll comes before padding, so the 4 dp vertical padding sits inside the scrolled
        // content and moves with it.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            WatcherList(
                controller = browserState,
                selected = names,
                subtitle = "in scenario",
                toggles = toggleState,
                onSelect = onSelect,
            )
        }
    }
}

@Composable
internal fun ExpandableRow(
    depth: Int,
    label: String,
    count: Int,
    expanded: Boolean,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val rowShape = RoundedCornerShape(10.dp)
    // The first padding indents by depth, so depth 2 gives 4 + 28 = 32 dp. Clip and clickable come
    // after it, so the indent is not clickable. The inner 8 dp padding is clickable.
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .padding(start = (4 + depth * 14).dp, end = 6.dp)
            .clip(rowShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron points right when collapsed and turns 90 degrees when expanded.
        Icon(ConductorIcons.chevron, Modifier.rotate(if (expanded) 90f else 0f), 10.dp, ConductorChromeTokens.textMuted)
        leading()
        Text(
            label,
            Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The count is shown only when it is positive, so zero or a negative count hides it.
        if (count > 0) Text(count.toString(), color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp, fontFamily = AppFonts.mono)
    }
}

@Composable
internal fun FaintLabel(text: String) {
    Text(text, Modifier.padding(8.dp), color = ConductorChromeTokens.textFaint, fontSize = 11.sp)
}

@Composable
internal fun ScenarioRow(
    depth: Int,
    label: String,
    tone: StatusTone,
    active: Boolean,
    activeHint: String = "in scenario",
    onToggle: () -> Unit,
    onSelect: (() -> Unit)? = null,
) {
    // Passes no detail or leading content, so these rows always get the collapsedIconSize start
    // padding.
    ScenarioRowWithAction(
        depth = depth,
        label = label,
        tone = tone,
        active = active,
        activeHint = activeHint,
        onToggle = onToggle,
        detail = null,
        leading = null,
        onSelect = onSelect,
    )
}

@Composable
internal fun ScenarioRowWithAction(
    depth: Int,
    label: String,
    tone: StatusTone,
    active: Boolean,
    activeHint: String,
    onToggle: () -> Unit,
    detail: String? = null,
    leading: (@Composable () -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val rowShape = RoundedCornerShape(10.dp)
    // The hover fill uses the glass wash under the glass theme and bg2 otherwise.
    val hover = if (ConductorChromeTokens.isGlass()) GlassFills.wash else ConductorChromeTokens.bg2
    // Hoverable and background follow clip, so the hover fill takes the rounded shape. When
    // onSelect is null, doubleTapClickable adds nothing.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 32.dp)
            .padding(start = (4 + depth * 14).dp, end = 6.dp)
            .clip(rowShape)
            .hoverable(interactionSource)
            .background(if (hovered) hover else Color.Transparent)
            .doubleTapClickable(onSelect)
            .padding(start = if (leading != null) 8.dp else collapsedIconSize, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        // StatusTone.Off draws no dot, and the label shifts left into its place.
        if (tone != StatusTone.Off) StatusDot(tone, 7.dp)
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = ConductorChromeTokens.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Text(detail, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp, maxLines = 1)
            }
        }
        // The check's description capitalises the first character of activeHint, so "in scenario"
        // becomes "In scenario".
        if (active) {
            Icon(
                ConductorIcons.check,
                size = 12.dp,
                tint = ConductorChromeTokens.PillBg.indigoFg,
                contentDescription = activeHint.replaceFirstChar { it.uppercase() },
            )
        }
        // The add button stays invisible until the row is hovered or the button holds focus.
        Box(
            Modifier.alpha(if (hovered || focused) 1f else 0f).onFocusChanged { focused = it.hasFocus },
        ) {
            // Only this button runs onToggle. At alpha 0 it still takes up its layout space, so
            // the row width does not shift when it appears.
            IconButton(onClick = onToggle, contentDescription = "Add $label", size = collapsedIconSize) {
                Icon(ConductorIcons.plus, size = 13.dp, tint = ConductorChromeTokens.text)
            }
        }
    }
}

@Composable
internal fun rememberSelectCallback(value: String): () -> Unit {
    val callback = LocalPanelCallback.current
    // Keyed on both callback and value, so the returned lambda keeps its identity until either one
    // changes.
    return remember(callback, value) { { callback(value) } }
}

@Composable
private fun Modifier.doubleTapClickable(onDoubleTap: (() -> Unit)?): Modifier {
    // A null callback returns the receiver unchanged, so no press handling is installed.
    if (onDoubleTap == null) return this
    // The pointer handler outlives recompositions, and reading through this state makes it call
    // the newest callback.
    val latestDoubleTap by rememberUpdatedState(onDoubleTap)
    val doubleTapTimeout = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // A one-element array holds the last press time without causing recomposition. Null means no
    // press is waiting for a partner.
    val lastPressAt = remember { arrayOfNulls<Long>(1) }
    return onPointerEvent(PointerEventType.Press) {
        val change = it.changes.firstOrNull()
        // Only primary-button presses count. A press already consumed by another handler is
        // skipped.
        if (it.button == PointerButton.Primary && change != null && !change.isConsumed) {
            // A second primary press within the timeout fires the callback and resets the pending press.
            val last = lastPressAt[0]
            // For example, with a 300 ms timeout, presses at 1000 and 1250 fire the callback and
            // clear the stored time, so a third press at 1400 starts a new pair. Presses at 1000
            // and 1500 are 500 ms apart, so 1500 is stored as the new pending press.
            val isDoubleTap = last != null && (change.uptimeMillis - last) <= doubleTapTimeout
            lastPressAt[0] = if (isDoubleTap) null else change.uptimeMillis
            if (isDoubleTap) latestDoubleTap()
        }
    }
}
