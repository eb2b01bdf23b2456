/*
 * Shows a focusable popup for one watcher where the user picks its maximum run count or removes
 * it. The popup never changes the watcher itself: the segmented control reports the chosen option
 * through onMaxRunsChange, and the remove row closes the popup and then calls onRemove. Its
 * position, sizes and colours all come from the shared chrome style and token objects.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.SegmentedControl

@Composable
fun RemoveWatcherPopup(
    watcher: Watcher,
    modifier: Modifier,
    onMaxRunsChange: (Int) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // The bar height plus the small radius is rounded to whole pixels because IntOffset takes
    // integers; this places the popup just below a bar of that height, measured from the parent's
    // top-start corner.
    val offsetY = with(density) {
        (ConductorChromeStyles.heightBar + ConductorChromeStyles.radiusSmall).roundToPx()
    }
    // With focusable set to true, the popup takes key focus, and a click outside it or a back
    // press goes to onDismissRequest, which calls onDismiss.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(0, offsetY),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        content = {
            Column(
                modifier = modifier
                    .width(ConductorChromeStyles.sidebarWidth)
                    .background(ConductorChromeTokens.bg2, ConductorChromeStyles.cornerShape)
                    .border(
                        ConductorChromeStyles.strokeThin,
                        ConductorChromeTokens.borderStrong,
                        ConductorChromeStyles.cornerShape,
                    )
                    .padding(vertical = ConductorChromeStyles.dividerThickness),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = ConductorChromeStyles.labelPadding,
                            vertical = ConductorChromeStyles.dividerThickness,
                        ),
                    verticalArrangement = Arrangement.spacedBy(ConductorChromeStyles.radiusSmall),
                ) {
                    Text(
                        "MAX RUNS",
                        color = ConductorChromeTokens.textMuted,
                        maxLines = 1,
                        style = ConductorChromeStyles.titleStyle,
                    )
                    // The highlighted segment comes from watcher.maxRuns, so a selection only
                    // shows once the parent has applied the value it received through
                    // onMaxRunsChange.
                    SegmentedControl(
                        options = RunLimitOptions.options,
                        selected = watcher.maxRuns,
                        onSelect = onMaxRunsChange,
                        renderLabel = composableOf(LabelText.INSTANCE.label),
                    )
                    // The timeout hint shows only while maxRuns equals 0 and disappears for any
                    // other selection.
                    if (watcher.maxRuns == 0) {
                        Text(
                            text = "A watcher that never clears its screen holds the step until its timeout.",
                            color = ConductorChromeTokens.textMuted,
                            style = ConductorChromeStyles.hintStyle,
                        )
                    }
                }
                HDivider()
                // onDismiss runs before onRemove, so the popup is already closing when the caller
                // removes the watcher it belongs to.
                RemoveWatcherButton {
                    onDismiss()
                    onRemove()
                }
            }
        },
    )
}

@Composable
private fun RemoveWatcherButton(onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions; a new source on each pass would
    // lose the hover state that the background reads.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Background comes before padding in the modifier chain, so the hover highlight fills the
    // whole row, padding included, and the clickable area is the full width as well.
    Text(
        text = "Remove watcher",
        modifier = Modifier
            .fillMaxWidth()
            .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
            .hoverable(interaction)
            .clickable(onClick = onClick)
            .padding(
                horizontal = ConductorChromeStyles.labelPadding,
                vertical = ConductorChromeStyles.iconMedium,
            ),
        color = ConductorChromeTokens.fail,
        maxLines = 1,
        style = ConductorChromeStyles.bodyStyle,
    )
}
