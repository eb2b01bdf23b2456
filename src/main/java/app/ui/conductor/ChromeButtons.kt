/*
 * Small Compose chrome controls: a stacked pair of move arrows, a kind-based status pill, a
 * selectable label chip, a refresh chip and a red "why failed" button. Every colour comes from
 * ConductorChromeTokens, picked from the selected or enabled flag the caller passes in. The move
 * arrows and the fail button also track pointer hover through a remembered
 * MutableInteractionSource and recolour themselves from it. All clicks are passed back through
 * caller-supplied lambdas, so these controls hold no state of their own beyond hover.
 */
package app.ui.conductor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Stacks two 22x14 dp arrow buttons with a 2 dp gap, giving a 22 x 30 dp column. Each direction is
 * enabled separately, so a caller can turn off one arrow and keep the other.
 */
@Composable
fun moveButtons(
    upEnabled: Boolean,
    downEnabled: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.width(22.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MoveArrowButton(up = true, enabled = upEnabled, onClick = onUp)
        MoveArrowButton(up = false, enabled = downEnabled, onClick = onDown)
    }
}

@Composable
private fun MoveArrowButton(up: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The same remembered source feeds both hoverable and collectIsHoveredAsState, so hover
    // survives recomposition and stays tied to this button.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The disabled check comes first, so a disabled arrow shows line2 whatever the hover state is.
    val borderColor = when {
        !enabled          -> ConductorChromeTokens.line2
        isHovered         -> ConductorChromeTokens.borderStrong
        else              -> ConductorChromeTokens.border
    }
    val arrowColor = when {
        !enabled  -> ConductorChromeTokens.line2
        isHovered -> ConductorChromeTokens.text
        else      -> ConductorChromeTokens.textMuted
    }
    // The fill is painted only while the button is both hovered and enabled; otherwise it stays
    // transparent.
    val bg = if (isHovered && enabled) ConductorChromeTokens.bg1 else Color.Transparent
    // Clip comes before background so the fill follows the 4 dp corners, and the border repeats
    // that shape. Hover tracking is switched off along with the click when disabled.
    Box(
        modifier = Modifier
            .size(width = 22.dp, height = 14.dp)
            .hoverable(interactionSource, enabled = enabled)
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // The arrow is drawn on a Canvas and has no text, so this description is what
                // accessibility services read.
                contentDescription = if (up) "Move up" else "Move down"
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(width = 8.dp, height = 6.dp)) {
            drawArrow(up = up, color = arrowColor)
        }
    }
}

// Chevron made of two strokes meeting at the horizontal centre, inset 1px from the edges.
private fun DrawScope.drawArrow(up: Boolean, color: Color) {
    // Works in pixels. At density 1 the canvas is 8x6, so an up arrow runs from (1,5) to the tip
    // (4,1) and on to (7,5).
    val w = size.width
    val h = size.height
    // Stroke width is a fixed 1.5 px and does not scale with density.
    val stroke = 1.5f
    // Swapping tip and base flips the chevron: up puts the tip at the top edge, down puts it at
    // the bottom.
    val tipY = if (up) 1f else h - 1f
    val baseY = if (up) h - 1f else 1f
    drawLine(color, Offset(1f, baseY), Offset(w / 2, tipY), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(w / 2, tipY), Offset(w - 1f, baseY), strokeWidth = stroke, cap = StrokeCap.Round)
}

/**
 * Destructures a Triple of background, foreground and label. Unit and Launcher share the same
 * colours and differ only in label and icon.
 */
@Composable
fun statusPill(kind: NodeKind, modifier: Modifier = Modifier) {
    val (bg, fg, label) = when (kind) {
        NodeKind.Scenario -> Triple(ConductorChromeTokens.scenarioBg, ConductorChromeTokens.indigo, "Scenario")
        NodeKind.Unit     -> Triple(ConductorChromeTokens.line2,      ConductorChromeTokens.textDim, "Unit")
        NodeKind.Launcher -> Triple(ConductorChromeTokens.line2,      ConductorChromeTokens.textDim, "Launcher")
    }
    Row(
        modifier = modifier
            .clip(ConductorChromeTokens.chipShape)
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Launcher kind adds the bolt icon, which takes the 4 dp spacing before the
        // label.
        if (kind == NodeKind.Launcher) {
            Icon(
                ConductorIcons.bolt,
                size = 10.dp,
                tint = ConductorChromeTokens.textMuted,
            )
        }
        Text(
            label,
            color = fg,
            style = tightTextStyle(11.sp, FontWeight.SemiBold),
        )
    }
}

/**
 * Selection swaps only the background and text colours. The height stays fixed at 24 dp.
 */
@Composable
fun labelChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val bg = if (selected) ConductorChromeTokens.accentBg
    else ConductorChromeTokens.PillBg.neutral
    val fg = if (selected) ConductorChromeTokens.PillBg.indigoFg
    else ConductorChromeTokens.textDim
    Row(
        modifier = modifier
            .height(24.dp)
            .clip(ConductorChromeTokens.chipShape)
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Titlecases only the first character, so "mY lAbel" becomes "MY lAbel". An empty label
        // stays empty. Long labels are cut to one line with an ellipsis.
        Text(
            label.replaceFirstChar { it.titlecase() },
            color = fg,
            style = tightTextStyle(12.sp, FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun refreshChip(selected: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Selection swaps background, border and foreground together. The foreground tints both icon
    // and text, so they always match.
    val bg = if (selected) ConductorChromeTokens.accentBg else Color.Transparent
    val border = if (selected) ConductorChromeTokens.accentBorder else ConductorChromeTokens.border
    val fg = if (selected) ConductorChromeTokens.indigo else ConductorChromeTokens.textDim
    Row(
        modifier = modifier
            .height(26.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            ConductorIcons.refresh,
            size = 11.dp,
            tint = fg,
        )
        Text(
            label,
            color = fg,
            style = tightTextStyle(12.sp, FontWeight.Medium),
        )
    }
}

/**
 * Hover is tracked for the whole pill with no enabled flag, so this button always responds.
 */
@Composable
fun failButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Row(
        modifier = modifier
            .height(22.dp)
            .hoverable(interactionSource)
            .clip(RoundedCornerShape(5.dp))
            .background(if (hovered) ConductorChromeTokens.redBg.copy(alpha = 0.85f) else ConductorChromeTokens.redBg)
            .border(1.dp, ConductorChromeTokens.redBorder, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            ConductorIcons.info,
            size = 10.dp,
            tint = ConductorChromeTokens.fail,
        )
        // The text is fixed, shown in the mono font and in the same fail colour as the info icon.
        Text(
            "why failed",
            color = ConductorChromeTokens.fail,
            style = tightTextStyle(11.sp, FontWeight.Medium, fontFamily = AppFonts.mono),
        )
    }
}
