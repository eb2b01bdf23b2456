/*
 * Lays out the library side area. ResponsiveRow hands its content the maximum width that
 * BoxWithConstraints measures. LibrarySidePanel turns such a width into the panel's width by
 * subtracting the card gap and a fixed 340 dp column. The panel reads and writes one shared
 * default state from SidePanelDefaults, and it is tagged with a UI id only while that state is
 * collapsed. LibraryPanelHeader shows the title and a pill, and adds a collapse button when a hide
 * callback is given.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PanelHeader
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.SidePanel
import ge.devtool.app.ui.chrome.SidePanelCollapseButton
import ge.devtool.app.ui.chrome.SidePanelEdge
import ge.devtool.app.ui.chrome.uiId

/**
 * Width of the fixed column beside the side panel, subtracted from the available width below.
 */
private val PanelWidth = 340.dp

/**
 * Static local whose default is a callback that does nothing, so readers without a provider still
 * get a function.
 */
val LocalPanelCallback = staticCompositionLocalOf<(String) -> Unit> { {/* noop */} }

@Composable
fun ResponsiveRow(modifier: Modifier, content: @Composable RowScope.(Dp) -> Unit) {
    BoxWithConstraints(modifier) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Passes the box's max width, not the row's, which is the value LibrarySidePanel
            // expects as its width.
            content(this@BoxWithConstraints.maxWidth)
        }
    }
}

@Composable
fun LibrarySidePanel(
    width: Dp,
    content: @Composable (() -> Unit) -> Unit
) {
    val panelModifier = if (SidePanelDefaults.getDefaultState().collapsed) {
        Modifier.uiId("library.collapsed")
    } else {
        Modifier
    }
    val gap = InsetCards.gap
    // Space left for the side panel after the gap and the fixed-width column.
    val panelWidth = (width - gap - PanelWidth)
    // SideEffect runs after each successful composition, so the shared state is written outside of
    // composition itself.
    SideEffect { SidePanelDefaults.getDefaultState().setWidth(panelWidth) }

    SidePanel(
        state = SidePanelDefaults.getDefaultState(),
        edge = SidePanelEdge.End,
        expandLabel = "Show library",
        modifier = panelModifier,
        content = content,
    )
}

@Composable
fun LibraryPanelHeader(
    title: String,
    pillText: String,
    onHide: (() -> Unit)?
) {
    PanelHeader(
        title = title,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Pill(pillText, PillTone.Indigo)
            // With a null callback the header shows only the pill.
            if (onHide != null) {
                SidePanelCollapseButton(
                    edge = SidePanelEdge.End,
                    contentDescription = "Hide library",
                    onClick = onHide,
                )
            }
        }
    }
}
