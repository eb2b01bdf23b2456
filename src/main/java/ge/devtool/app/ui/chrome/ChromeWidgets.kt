/*
 * Small composables that draw the conductor's chrome: rules, inset cards, tooltips, buttons,
 * badges, inputs, a segmented control, pills and status dots. Colours come from
 * ConductorChromeTokens and label styles from tightTextStyle, so these widgets read the palette
 * during composition and can only be called from composable code. The two main action buttons
 * share TextButtonBox, the two tooltip entry points share TooltipBox, and the dot and badge
 * widgets share the toneColor and badgeColor mappings. Most widgets take a caller modifier and add
 * their own size, clip, fill, border and click handling after it, so the caller's sizing and
 * padding come first in the chain.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.conductor.BadgeStyle
import ge.devtool.app.ui.fonts.AppFonts

/** A one-pixel horizontal rule. */
@Composable
fun HDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

/** A one-pixel vertical rule. */
@Composable
fun VDivider() {
    Box(Modifier.fillMaxHeight().width(1.dp).background(ConductorChromeTokens.border))
}

/** Spacing shared by inset cards and what sits beside them. */
object InsetCards {
    /**
     * Half of this gap pads each InsetCard on every side, so two cards side by side end up one
     * full gap, 6dp plus 6dp, apart.
     */
    val gap: Dp = 12.dp
}

/** A raised card inset from its surroundings. */
@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip and background, so the 6dp margin stays outside the card and only
    // the inner area gets the bg1 fill and the rounded border.
    Column(
        modifier.padding(InsetCards.gap / 2)
            .clip(ConductorChromeTokens.PanelShape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.PanelShape),
        content = content,
    )
}

/**
 * Shared by ChromeTooltip and ChromeTextTooltip. With show false it returns a plain Box carrying
 * the caller's modifier, so content is drawn with no tooltip attached at all.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TooltipBox(text: String, modifier: Modifier, show: Boolean, content: @Composable () -> Unit) {
    if (!show) {
        Box(modifier) { content() }
        return
    }
    // The tooltip appears once the pointer has rested 400 ms and is drawn at the pointer, 16dp
    // below it, as a small rounded bg4 label in 11sp text.
    TooltipArea(
        tooltip = {
            Text(
                text,
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(ConductorChromeTokens.bg4)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = ConductorChromeTokens.text,
                fontSize = 11.sp,
            )
        },
        modifier = modifier,
        delayMillis = 400,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
        content = content,
    )
}

/** Shows [text] beside the pointer while it rests on [content]. */
@Composable
fun ChromeTooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    TooltipBox(text, modifier, true, content)
}

/**
 * A tooltip for text that may be cut off: [content] gets an `onTextLayout` to pass to its Text, and
 * the tooltip shows only while that text overflows.
 */
@Composable
fun ChromeTextTooltip(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit,
) {
    // Keyed on text, so a new string resets clipped to false until its Text reports a layout
    // again; each later layout stores hasVisualOverflow, turning the tooltip on for a label too
    // long for its room and off again once it fits.
    var clipped by remember(text) { mutableStateOf(false) }
    // The lambda handed to content is the onTextLayout callback; if content never passes it to its
    // Text, clipped stays false and no tooltip ever shows.
    TooltipBox(text, modifier, clipped) { content { clipped = it.hasVisualOverflow } }
}

/** A filled or outlined button with a text label. */
@Composable
fun ChromeButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = false) {
    // Filled swaps the fill to accentBg and the border to accentBorder; unfilled is transparent
    // with the plain border. The height is fixed at 26dp and the label is kept to one line.
    val shape = ConductorChromeTokens.ButtonShape
    Box(
        modifier.height(26.dp).clip(shape)
            .background(if (filled) ConductorChromeTokens.accentBg else Color.Transparent)
            .border(1.dp, if (filled) ConductorChromeTokens.accentBorder else ConductorChromeTokens.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = ConductorChromeTokens.text, style = tightTextStyle(12.sp, FontWeight.Medium), maxLines = 1)
    }
}

/**
 * Body of PrimaryActionButton and GhostActionButton: a 28dp one-line button. When enabled is false
 * the click is ignored and the label turns textFaint whatever fg was passed.
 */
@Composable
private fun TextButtonBox(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    fill: Color,
    border: Color,
    fg: Color,
) {
    val shape = ConductorChromeTokens.ButtonShape
    Box(
        modifier.height(28.dp).clip(shape).background(fill).border(1.dp, border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) fg else ConductorChromeTokens.textFaint, style = tightTextStyle(12.sp, FontWeight.SemiBold), maxLines = 1)
    }
}

/** The dialog's main action: solid indigo, dimmed while disabled. */
@Composable
fun PrimaryActionButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The same colour goes in as fill and border, so the outline blends into the body: indigo when
    // enabled, bg3 when disabled, where the white label also gives way to textFaint.
    val fill = if (enabled) ConductorChromeTokens.indigo else ConductorChromeTokens.bg3
    TextButtonBox(text, onClick, modifier, enabled, fill, fill, Color.White)
}

/** A secondary action: outline only. */
@Composable
fun GhostActionButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Transparent fill leaves only the border showing; when disabled the label dims to textFaint
    // but the border keeps its colour.
    TextButtonBox(text, onClick, modifier, enabled, Color.Transparent, ConductorChromeTokens.border, ConductorChromeTokens.text)
}

/** A text link in the indigo colour. */
@Composable
fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // clickable sits before padding, so the 4dp padding around the text is part of the hit area.
    Text(
        text,
        modifier = modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(4.dp),
        color = if (enabled) ConductorChromeTokens.indigo else ConductorChromeTokens.textFaint,
        style = tightTextStyle(12.sp, FontWeight.Medium),
    )
}

/** A plus and a label, for adding a row in place. */
@Composable
fun InlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip precedes clickable so the press indication stays inside the rounded button shape; the
    // plus and the label share the indigo colour, 6dp apart.
    Row(
        modifier.clip(ConductorChromeTokens.ButtonShape).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.plus, size = 11.dp, tint = ConductorChromeTokens.indigo)
        Text(text, color = ConductorChromeTokens.indigo, style = tightTextStyle(12.sp, FontWeight.Medium))
    }
}

/** A pill that opens something; [active] fills it with the accent. */
@Composable
fun ClickableBadge(onClick: () -> Unit, active: Boolean, content: @Composable RowScope.() -> Unit) {
    // Takes no modifier, so the pill is always 24dp high and its width follows the content plus
    // 8dp each side. Active swaps the neutral fill and plain border for the accent pair.
    val shape = ConductorChromeTokens.chipShape
    Row(
        Modifier.height(24.dp).clip(shape)
            .background(if (active) ConductorChromeTokens.accentBg else ConductorChromeTokens.PillBg.neutral)
            .border(1.dp, if (active) ConductorChromeTokens.accentBorder else ConductorChromeTokens.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A dropdown menu in the chrome colours. */
@Composable
fun AppDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bg2 background is added after whatever the caller's modifier holds.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.background(ConductorChromeTokens.bg2),
        content = content,
    )
}

/** A square check box: filled indigo with a tick when [on]. */
@Composable
fun CheckMark(on: Boolean, size: Dp = 14.dp) {
    // The tick is drawn 4dp smaller than the box, for example 10dp inside the default 14dp; when
    // off the box is transparent with only the stronger border.
    val shape = RoundedCornerShape(3.dp)
    Box(
        Modifier.size(size).clip(shape)
            .background(if (on) ConductorChromeTokens.indigo else Color.Transparent)
            .border(1.dp, if (on) ConductorChromeTokens.indigo else ConductorChromeTokens.borderStrong, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (on) Icon(ConductorIcons.check, size = size - 4.dp, tint = Color.White)
    }
}

/** A text field with no frame; [placeholder] shows while it is empty. */
@Composable
fun BareTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    singleLine: Boolean = true,
    autoFocus: Boolean = false,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when this input enters composition with autoFocus true;
    // runCatching absorbs any exception from requestFocus, so a focus request that cannot be
    // served does not throw out of the effect.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn first and the field on top, both aligned CenterStart, so the
        // caret sits over the placeholder and the placeholder disappears as soon as the value is
        // non-empty.
        if (value.isEmpty()) Text(placeholder, color = ConductorChromeTokens.textFaint, fontSize = 12.sp, maxLines = 1)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            singleLine = singleLine,
            textStyle = TextStyle(color = ConductorChromeTokens.text, fontSize = 12.sp),
            cursorBrush = SolidColor(ConductorChromeTokens.indigo),
        )
    }
}

/** A framed filter box with a magnifier. */
@Composable
fun filterField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val shape = ConductorChromeTokens.ButtonShape
    Row(
        modifier.height(28.dp).clip(shape).background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.search, size = 11.dp, tint = ConductorChromeTokens.textFaint)
        // weight(1f) gives the input all the row width left after the 11dp magnifier and the 6dp
        // gap.
        BareTextInput(value, onValueChange, Modifier.weight(1f), placeholder)
    }
}

/**
 * A row of segments, one per option; the [selected] one is filled and a click on another calls
 * [onSelect] with it.
 */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    renderLabel: @Composable (T) -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // The row is clipped and outlined once, so all segments share one border and only the outer
    // corners are rounded.
    Row(Modifier.clip(shape).border(1.dp, ConductorChromeTokens.border, shape)) {
        options.forEach { option ->
            val on = option == selected
            // Every segment, the selected one included, calls onSelect when clicked; the semantics
            // give the selected one the description "selected".
            Box(
                Modifier.height(24.dp)
                    .background(if (on) ConductorChromeTokens.accentBg else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(option) }
                    .semantics { contentDescription = if (on) "selected" else "" }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                val fg = if (on) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.textMuted
                // LocalContentColor carries the segment's colour into renderLabel, so a material
                // Text there with no colour of its own takes indigoFg when selected and textMuted
                // otherwise.
                CompositionLocalProvider(LocalContentColor provides fg) { renderLabel(option) }
            }
        }
    }
}

/** Tones of a pill. */
enum class PillTone { Indigo, Neutral }

/** A small rounded label. */
@Composable
fun Pill(text: String, tone: PillTone = PillTone.Neutral) {
    // Only Indigo picks the indigo fill with indigoFg text; any other tone falls to the neutral
    // fill with textDim text.
    val bg = if (tone == PillTone.Indigo) ConductorChromeTokens.PillBg.indigo else ConductorChromeTokens.PillBg.neutral
    val fg = if (tone == PillTone.Indigo) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.textDim
    Text(
        text,
        modifier = Modifier.clip(ConductorChromeTokens.chipShape).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        style = tightTextStyle(11.sp, FontWeight.SemiBold, fontFamily = AppFonts.mono),
        maxLines = 1,
    )
}

/** A count beside a title, in the mono face. */
@Composable
fun countLabel(text: String) {
    Text(text, color = ConductorChromeTokens.textMuted, style = tightTextStyle(12.sp, fontFamily = AppFonts.mono), maxLines = 1)
}

/** A muted one-line caption. */
@Composable
fun caption(text: String, style: TextStyle = tightTextStyle(11.sp)) {
    Text(text, color = ConductorChromeTokens.textMuted, style = style, maxLines = 1)
}

/** A panel's title bar with [trailing] content at the end. */
@Composable
fun PanelHeader(title: String, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) on the title leaves trailing its natural width at the end; a long title is
        // cut to one line rather than pushing trailing out of the row.
        Text(title, Modifier.weight(1f), color = ConductorChromeTokens.text, style = tightTextStyle(13.sp, FontWeight.SemiBold), maxLines = 1)
        trailing()
    }
}

/** Tones of a status dot; Off draws none. */
enum class StatusTone { Off, Neutral, Running, Pass, Fail, Skipped }

/**
 * Maps a tone to its dot colour. Off maps to transparent, so StatusDot still takes its size in the
 * layout but shows nothing; Running follows runningColor.
 */
@Composable
private fun toneColor(tone: StatusTone): Color = when (tone) {
    StatusTone.Off -> Color.Transparent
    StatusTone.Neutral -> ConductorChromeTokens.textFaint
    StatusTone.Running -> runningColor()
    StatusTone.Pass -> ConductorChromeTokens.pass
    StatusTone.Fail -> ConductorChromeTokens.fail
    StatusTone.Skipped -> ConductorChromeTokens.textMuted
}

/** A filled circle in the colour of [tone]. */
@Composable
fun StatusDot(tone: StatusTone, size: Dp = 7.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(toneColor(tone)))
}

/**
 * Maps a BadgeStyle to the colour shared by StatusBadge and badge; Info uses runningColor, the
 * same colour as a running status dot.
 */
@Composable
private fun badgeColor(style: BadgeStyle): Color = when (style) {
    BadgeStyle.Neutral -> ConductorChromeTokens.textFaint
    BadgeStyle.Success -> ConductorChromeTokens.pass
    BadgeStyle.Danger -> ConductorChromeTokens.fail
    BadgeStyle.Muted -> ConductorChromeTokens.textMuted
    BadgeStyle.Info -> runningColor()
}

/** A status dot of [size] in the colour of [status], described by its name. */
@Composable
fun StatusBadge(status: BadgeStyle, size: Dp = 8.dp) {
    // The description is the enum name, so a BadgeStyle.Danger dot is described as "Danger", which
    // is how tests can find it.
    Box(Modifier.size(size).clip(CircleShape).background(badgeColor(status)).semantics { contentDescription = status.name })
}

/** [StatusBadge] at the row's default size. */
@Composable
fun statusBadge(status: BadgeStyle) {
    StatusBadge(status, 8.dp)
}

/** A number chip tinted by [style]. */
@Composable
fun badge(style: BadgeStyle, text: String) {
    // One colour tints the chip three ways: 16% alpha for the fill, 50% for the border, while the
    // text itself stays in the main text colour; the description is the style's name, as in
    // StatusBadge.
    val color = badgeColor(style)
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
            .semantics { contentDescription = style.name }
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = ConductorChromeTokens.text,
        style = tightTextStyle(11.sp, FontWeight.SemiBold, fontFamily = AppFonts.mono),
    )
}
