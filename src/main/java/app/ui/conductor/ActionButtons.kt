/*
 * Small Compose controls for conductor screens: a coloured badge that marks a chain kind, a pin
 * toggle, and a clear-results button that can be shown with a label or as a bare icon. Both
 * buttons track hover through a remembered MutableInteractionSource. The same source is fed by
 * hoverable and read back as state, and it drives the background and icon tint. The clear button's
 * icon-only form is wrapped in a tooltip and gives its label to accessibility through the icon
 * instead of visible text.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

@Composable
internal fun KindIcon(kind: ChainKind, modifier: Modifier = Modifier) {
    // Background, icon tint and border colour are chosen together by kind. Scenario uses the
    // indigo accent, and Chain uses the warn colour with its border at 40% alpha.
    val (bg, fg, border) =
        when (kind) {
            ChainKind.Scenario ->
                Triple(
                    ConductorChromeTokens.scenarioBg,
                    ConductorChromeTokens.indigo,
                    ConductorChromeTokens.accentBorder,
                )
            ChainKind.Chain ->
                Triple(
                    ConductorChromeTokens.AmberBg,
                    ConductorChromeTokens.warn,
                    ConductorChromeTokens.warn.copy(alpha = 0.4f),
                )
        }
    // Clip and border use the same 9dp shape so the fill and the outline have matching corners.
    Box(
        modifier =
            modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is picked by a separate check, so any kind other than Scenario gets the chain
        // icon.
        Icon(
            if (kind == ChainKind.Scenario) ConductorIcons.pipeline else ConductorIcons.chainIcon(),
            size = 18.dp,
            tint = fg,
        )
    }
}

@Composable
internal fun PinButton(pinned: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The source is remembered so the same instance survives recomposition. hoverable writes hover
    // events into it, and the hovered state recomposes this button when it changes.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        modifier =
            modifier
                .size(22.dp)
                .hoverable(source)
                .clip(RoundedCornerShape(4.dp))
                .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
                .clickable(
                    role = Role.Button,
                    onClick = { onClick() },
                )
                .semantics {
                    // The description names the action a click will perform, not the current
                    // state: a pinned button reads "Unpin from Home".
                    contentDescription =
                        if (pinned) {
                            "Unpin from Home"
                        } else {
                            "Pin to Home"
                        }
                },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (pinned) ConductorIcons.Unpin else ConductorIcons.Pin,
            size = 13.dp,
            tint =
                when {
                    // Pinned takes priority, so a pinned icon stays in the warn colour even while
                    // hovered. Hover only lifts an unpinned icon from textDim to text.
                    pinned -> ConductorChromeTokens.warn
                    hovered -> ConductorChromeTokens.text
                    else -> ConductorChromeTokens.textDim
                },
        )
    }
}

@Composable
internal fun ClearButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    iconOnly: Boolean = false,
) {
    // The icon-only variant has no label, so it explains itself through a tooltip.
    if (iconOnly) {
        // The caller's modifier goes to the inner Row, not to the tooltip wrapper.
        ChromeTooltip("Clear results") { ClearButtonContent(onClick, modifier, enabled, true) }
    } else {
        ClearButtonContent(onClick, modifier, enabled, false)
    }
}

@Composable
private fun ClearButtonContent(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    iconOnly: Boolean,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // The highlight needs both conditions, so a disabled button never shows the red hover fill.
    val active = enabled && hovered
    Row(
        modifier =
            modifier
                .height(30.dp)
                .then(if (iconOnly) Modifier.width(30.dp) else Modifier)
                .hoverable(source, enabled)
                .clip(ConductorChromeTokens.ButtonShape)
                .background(
                    if (active) {
                        // The hover fill is the fail colour at 10% alpha, a faint red wash behind
                        // the icon.
                        ConductorChromeTokens.fail.copy(alpha = 0.1f)
                    } else {
                        Color.Transparent
                    }
                )
                .clickable(
                    enabled = enabled,
                    onClick = { onClick() },
                )
                .padding(horizontal = if (iconOnly) 0.dp else 10.dp),
        horizontalArrangement = if (iconOnly) Arrangement.Center else Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint =
            when {
                // Disabled is checked first, so a disabled button shows textFaint whether or not
                // it is hovered.
                !enabled -> ConductorChromeTokens.textFaint
                active -> ConductorChromeTokens.fail
                else -> ConductorChromeTokens.textDim
            }
        // A content description is set only in icon-only mode. In the labelled form, the "Clear"
        // text already supplies the spoken label.
        Icon(
            ConductorIcons.refresh,
            size = if (iconOnly) 13.dp else 12.dp,
            tint = tint,
            contentDescription = if (iconOnly) "Clear results" else null,
        )
        if (!iconOnly) {
            // The label reuses the icon's tint, so both change colour together on hover or when
            // disabled.
            Text(
                text = "Clear",
                style =
                    tightTextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                color = tint,
            )
        }
    }
}
