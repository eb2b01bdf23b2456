/*
 * Draws one step of an ordered list as a card: a drag handle, move buttons and a status badge, the
 * numbered label with pills and a status line, and hover-revealed actions with a settings summary,
 * plus an optional settings panel and a nested step list below. The row keeps no state beyond a
 * hover interaction source. Everything else arrives as parameters, and every user action goes back
 * out through a callback.
 */
package app.ui.conductor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ActionIcon
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.StatusBadge
import kotlin.math.roundToInt

@Composable
fun StepRow(
    modifier: Modifier = Modifier,
    index: Int,
    label: String,
    disabled: Boolean,
    isUnit: Boolean = false,
    status: StepStatus,
    startedAt: Long,
    finishedAt: Long,
    failure: String?,
    skipNote: String?,
    runSettings: StepRunSettings,
    showConfig: Boolean,
    note: String?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    launch: StepLaunch,
    locked: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onRun: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
    onSummaryClick: () -> Unit,
    onConfigChange: (StepRunSettings) -> Unit,
    onStatusClick: () -> Unit,
    dragState: DragState?,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    val running = status == StepStatus.Running
    val interactionSource = remember { MutableInteractionSource() }
    val hovered = interactionSource.collectIsHoveredAsState()
    // The row index counts from one and dragState.index from zero, so the row with index 3 is the
    // one moving when dragState.index is 2.
    val isMoving = dragState != null && dragState.index == index - 1
    // Only the moving row gets the drag offset, rounded to an integer (12.6 becomes 13). Every
    // other row passes 0 and stays in place. The same interaction source gives hover to both the
    // card modifier and the action visibility.
    Column(
        modifier = modifier.cardModifier(StepUiState(isMoving, if (isMoving) dragState.offsetY.roundToInt() else 0, showConfig, hovered.value), interactionSource),
    ) {
        // Clicks on the content show no ripple and are switched off for disabled steps. Move
        // buttons go in the leading slot when expanded and in the trailing slot when collapsed, so
        // each layout shows them exactly once.
        ResponsiveContent(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = null,
                enabled = !disabled,
                onClick = onClick,
            ),
            leading = { collapsed ->
                ResizeHandle(
                    onStart = onDragStart,
                    onDrag = onDrag,
                    onEnd = onDragEnd,
                )
                if (!collapsed) moveButtons(canMoveUp, canMoveDown, onMoveUp, onMoveDown)
                StatusBadge(status = status.toVariant(), size = 8.dp)
            },
            center = {
                val elapsed = elapsedMillis(running, startedAt, finishedAt)
                indexedLabelRow(index, label, statusColor(disabled, status)) {
                    // When both apply, the Launcher pill comes before the Unit pill.
                    if (launch.launches) statusPill(NodeKind.Launcher)
                    if (isUnit) statusPill(NodeKind.Unit)
                }
                val failureDetail = if (failure != null) "failed  $failure" else "failed"
                val skipDetail = skipNote ?: "skipped"
                val launchDetail = if (launch.clearsOnLaunch()) "clears state on entry" else ""
                statusRow(status, statusText(status, elapsed, failureDetail, skipDetail, launchDetail), note, onStatusClick)
            },
            trailing = { collapsed ->
                if (collapsed) moveButtons(canMoveUp, canMoveDown, onMoveUp, onMoveDown)
                AnimatedActions(
                    onEdit = onEdit,
                    // Locked or disabled steps offer no run action
                    onRun = if (locked || disabled) null else onRun,
                    onRemove = onRemove,
                    visible = hovered.value,
                )
                StepSummaryBadge(runSettings, showConfig, hovered.value, onSummaryClick)
            },
        )
        // The panel edits the same runSettings that the summary badge shows, and it reports
        // changes only through onConfigChange.
        if (showConfig) {
            StepConfigPanel(
                settings = runSettings,
                onChange = onConfigChange,
            )
        }
        // The nested list reads its steps from LocalScenarioSteps, so an enclosing composition
        // must provide that value.
        StepList(
            steps = LocalScenarioSteps.current,
        )
    }
}

/**
 * Zero alpha hides the icons without removing them. The row keeps their width and does not shift
 * when hover toggles.
 */
@Composable
private fun AnimatedActions(
    onEdit: () -> Unit,
    onRun: (() -> Unit)?,
    onRemove: () -> Unit,
    visible: Boolean,
) {
    Row(
        modifier = Modifier.alpha(if (visible) 1f else 0f),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepActions(onEdit = onEdit, onRun = onRun, onRemove = onRemove)
    }
}

/**
 * Edit and remove icons are always shown, and the run icon appears only when a run callback is
 * passed. The edit icon is drawn at 13 dp, the others at 11 dp.
 */
@Composable
private fun StepActions(onEdit: () -> Unit, onRun: (() -> Unit)?, onRemove: () -> Unit) {
    ActionIcon(
        icon = ConductorIcons.edit,
        description = "Edit flow",
        onClick = onEdit,
        size = 13.dp,
    )
    if (onRun != null) {
        ActionIcon(
            icon = ConductorIcons.play,
            description = "Run flow",
            tint = ActionTint.Run,
            onClick = onRun,
            size = 11.dp,
        )
    }
    ActionIcon(
        icon = ConductorIcons.close,
        description = "Remove step",
        tint = ActionTint.Remove,
        onClick = onRemove,
        size = 11.dp,
    )
}
