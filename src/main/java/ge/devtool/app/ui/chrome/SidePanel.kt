package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Which edge of its row a side panel sits on. */
enum class SidePanelEdge { Start, End }

/**
 * A side panel's width and collapsed flag. The width follows the room its row offers
 * ([setWidth]), kept between [minWidthDp] and [maxWidthDp]; it starts at [widthDp].
 */
@Stable
class SidePanelState(widthDp: Float, private val minWidthDp: Float, private val maxWidthDp: Float) {
    /**
     * Both fields are snapshot state, so changing either one recomposes the panel.
     */
    var collapsed by mutableStateOf(false)
    /**
     * The starting width is used as given; only setWidth clamps.
     */
    private var widthState = mutableStateOf(Dp(widthDp))
    val width: Dp get() = widthState.value

    fun setWidth(available: Dp) {
        // The width is clamped into range; for example, with min 200 and max 400, an available 520
        // gives 400. A min above max makes coerceIn throw.
        widthState.value = available.coerceIn(Dp(minWidthDp), Dp(maxWidthDp))
    }
}

/**
 * A collapsible panel on [edge]; [content] gets the collapse action. Collapsed, it shrinks to a
 * strip with an expand button described by [expandLabel].
 */
@Composable
fun SidePanel(
    state: SidePanelState,
    edge: SidePanelEdge,
    expandLabel: String,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit) -> Unit,
) {
    if (state.collapsed) {
        Box(modifier.fillMaxHeight().width(36.dp).padding(top = 10.dp), contentAlignment = Alignment.TopCenter) {
            // The expand chevron points away from the edge the panel sits on, toward where it will
            // open.
            SidePanelCollapseButton(if (edge == SidePanelEdge.End) SidePanelEdge.Start else SidePanelEdge.End, expandLabel) {
                state.collapsed = false
            }
        }
        // While collapsed, content is not composed, so any state remembered inside it is dropped
        // and starts fresh on expand.
        return
    }
    InsetCard(modifier.width(state.width).fillMaxHeight()) {
        content { state.collapsed = true }
    }
}

/** A chevron pointing toward [edge], which hides or shows a side panel. */
@Composable
fun SidePanelCollapseButton(edge: SidePanelEdge, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier.size(22.dp).clip(ConductorChromeTokens.ButtonShape).background(ConductorChromeTokens.bg3)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            ConductorIcons.chevron,
            Modifier.rotate(if (edge == SidePanelEdge.End) 0f else 180f),
            10.dp,
            ConductorChromeTokens.textMuted,
        )
    }
}
