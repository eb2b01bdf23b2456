/*
 * Renders one chain step as a card. kindOf reduces three flags to a StepKind by precedence.
 * describeStep resolves the object matching that kind into a FlowRef, which holds a label and a
 * missing flag. ChainSlotCard lays the FlowRef out in header, status and action slots, then may
 * append a contents or config panel below. The card keeps only its hover state; the panel choice,
 * drag offset and every action travel through the parameters and callbacks.
 */
package app.ui.conductor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.badge
import ge.devtool.app.ui.chrome.caption
import ge.devtool.app.ui.chrome.iconActionButton
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.fonts.AppFonts
import kotlin.math.roundToInt

/**
 * Unit beats inline, and inline beats nested, so isInline=true with isNested=true gives Inline;
 * only all-false flags give Scenario.
 */
fun kindOf(isUnit: Boolean, isInline: Boolean, isNested: Boolean): StepKind =
    if (isUnit) StepKind.Unit else if (isInline) StepKind.Inline else if (isNested) StepKind.NestedChain else StepKind.Scenario

/**
 * Each branch reads only the object for its kind. When that object is null, the label becomes a
 * placeholder built from the key and missing is true.
 */
fun describeStep(
    kind: StepKind, scenario: ChainFlow?, unit: FlowWatcher?,
    inline: InlineUnit?, nested: FlowChain?, key: String
): FlowRef = when (kind) {
    // If ChainKeys.displayName yields null, the raw key is shown instead.
    StepKind.Unit -> FlowRef(kind, unit?.unitLabel() ?: "(missing unit ${ChainKeys.displayName(key) ?: key})", unit == null)
    StepKind.Inline -> FlowRef(kind, inline?.inlineLabel() ?: "(missing inline unit)", inline == null)
    // Only a leading "chain::" is stripped, so key "chain::deploy" gives "(missing chain deploy)".
    StepKind.NestedChain -> FlowRef(kind, nested?.chainLabel() ?: "(missing chain ${key.removePrefix("chain::")})", nested == null)
    StepKind.Scenario -> FlowRef(kind, scenario?.scenarioLabel() ?: "(missing scenario $key)", scenario == null)
}

@Composable
fun ChainSlotCard(
    modifier: Modifier = Modifier,
    index: Int,
    compact: Boolean,
    isUnit: Boolean,
    isInline: Boolean,
    isNested: Boolean,
    scenario: ChainFlow?,
    unit: FlowWatcher?,
    inline: InlineUnit?,
    nested: FlowChain?,
    key: String,
    mode: ChainMode,
    startedAtMs: Long,
    stoppedAtMs: Long,
    edit: StepEdit,
    launch: StepLaunch,
    statusDetail: String?,
    onOpenLogs: () -> Unit,
    panel: PanelTab?,
    canMoveUp: Boolean, canMoveDown: Boolean,
    onPanelTab: (PanelTab) -> Unit, onOpenFlow: () -> Unit,
    onOpenFlowByName: (String) -> Unit, onRun: () -> Unit,
    onMoveUp: () -> Unit, onMoveDown: () -> Unit, onRemove: () -> Unit,
    onLaunch: () -> Unit, onRestart: () -> Unit,
    onEditChange: (StepEdit) -> Unit,
    browser: ScenarioBrowser,
    dragState: StepDragState?,
    onDragStart: () -> Unit, onDrag: (Float) -> Unit, onDragEnd: () -> Unit
) {
    // The dragged card is the one directly before this index.
    val dragged = dragState != null && dragState.index == index - 1
    val flow = describeStep(kindOf(isUnit, isInline, isNested), scenario, unit, inline, nested, key)
    val isScenario = flow.type == StepKind.Scenario
    // Only a Scenario step whose scenario resolved shows Contents; for other kinds a Contents tab
    // selection shows nothing.
    val showContents = panel == PanelTab.Contents && isScenario && scenario != null
    val showConfig = panel == PanelTab.Config
    val interaction = remember { MutableInteractionSource() }
    val hovered = interaction.collectIsHoveredAsState()
    // dragged already implies dragState is non-null. The float offset is rounded to whole pixels,
    // and every other card gets 0.
    val dragOffsetPx = if (dragged) dragState.offsetY.roundToInt() else 0
    // The card takes its expanded style whenever either panel is open below it.
    Column(modifier.cardModifier(StepCardStyle(dragged, dragOffsetPx, showContents || showConfig, hovered.value), interaction)) {
        ResponsiveContent(
            Modifier.clickable(interactionSource = null, indication = null, enabled = !flow.missing) {
                // A scenario opens its Contents tab in place; every other kind opens its flow
                // directly.
                onContentsSelected(isScenario, onPanelTab, onOpenFlow)
            },
            { narrow ->
                ResizeHandle(onDragStart, onDrag, onDragEnd)
                // Wide layouts put the move buttons here and narrow ones in the trailing slot, so
                // they appear exactly once. The index is zero-padded to two digits, e.g. 3 becomes
                // "03".
                if (!narrow) moveButtons(canMoveUp, canMoveDown, onMoveUp, onMoveDown)
                badge(mode.toVariant(), "%02d".format(index))
            },
            {
                // The running flag tells elapsedMillis whether the step is still running; the stop
                // time is passed for the case where it is not.
                val elapsedMs = elapsedMillis(mode == ChainMode.Running, startedAtMs, stoppedAtMs)
                indexedLabelRow(index, flow.label, statusColor(flow.missing, mode)) {
                    KindLabel(flow.type, scenario)
                }
                // The extra note appears only for a compact step whose launch clears on launch;
                // otherwise an empty string is passed.
                statusRow(
                    mode,
                    statusText(
                        mode, elapsedMs, "failed", "skipped \u2014 upstream stopped",
                        if (launch.clearsOnLaunch() && compact) "clears state on entry" else ""
                    ),
                    statusDetail,
                    onOpenLogs
                )
            },
            { narrow ->
                if (narrow) moveButtons(canMoveUp, canMoveDown, onMoveUp, onMoveDown)
                StepFooter(compact, launch, edit, onLaunch, onRestart)
                // The summary badge's body click selects the Config tab rather than opening the
                // flow.
                StepActions(edit, { onConfigSelected(onPanelTab) }, onOpenFlow, onRun, onRemove)
            }
        )
        // The null check repeats so that scenario is non-null for the call.
        if (showContents && scenario != null) ScenarioSection(scenario, browser, onOpenFlowByName, onOpenFlow)
        // The config panel gets the label "stop the chain" along with the edit state and its
        // change callback.
        if (showConfig) StepConfigPanel(edit, onEditChange, "stop the chain")
    }
}

/**
 * If this is not a scenario, no panel tab changes and the flow is opened instead.
 */
private fun onContentsSelected(isScenario: Boolean, onPanel: (PanelTab) -> Unit, onOpen: () -> Unit) =
    if (isScenario) onPanel(PanelTab.Contents) else onOpen()

private fun onConfigSelected(onPanel: (PanelTab) -> Unit) =
    onPanel(PanelTab.Config)

// ── The step footer: a launch step's launch or restart control ──

/** A launch step's footer: the launch action in compact mode, otherwise a Restart button;
 *  absent if the step launches nothing. */
@Composable
private fun StepFooter(
    compact: Boolean, launch: StepLaunch, edit: StepEdit, onLaunch: () -> Unit, onRestart: () -> Unit
) {
    if (launch.launches) {
        // The Restart button is enabled only when edit.canRestart is true.
        if (compact) unitStateNotice(launch, onLaunch)
        else TextActionButton(edit.canRestart, "Restart", onRestart)
    }
}

// ── The step actions: the settings badge and the scenario/step buttons ──

@Composable
private fun StepActions(
    edit: StepEdit, onBodyClick: () -> Unit, onOpenScenario: () -> Unit,
    onRunScenario: () -> Unit, onRemove: () -> Unit
) {
    // Clicking the badge body runs onBodyClick; ChainSlotCard wires that to opening the Config
    // tab.
    StepSummaryBadge(edit, false, true, onBodyClick)
    iconActionButton(ConductorIcons.edit, "Open scenario", onClick = onOpenScenario, size = 13.dp)
    iconActionButton(ConductorIcons.play, "Run scenario", ActionTint.Run, onRunScenario, 11.dp)
    iconActionButton(ConductorIcons.close, "Remove step", ActionTint.Danger, onRemove, 11.dp)
}

// ── The kind pill: nested chain, unit/inline, or scenario ──

/** Kind pill: a CHAIN label for nested chains, a unit pill, or a scenario pill with its unit count. */
@Composable
private fun KindLabel(kind: StepKind, childFlow: ChainFlow?) {
    when (kind) {
        // Unit and inline steps share the same pill, so they look the same here.
        StepKind.Unit, StepKind.Inline -> statusPill(NodeKind.Unit)
        StepKind.NestedChain -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                ConductorIcons.chainIcon(),
                size = 11.dp,
                tint = ConductorChromeTokens.indigo
            )
            Text(
                "CHAIN",
                color = ConductorChromeTokens.indigo,
                style = tightTextStyle(9.sp, FontWeight.SemiBold, 0.6.sp, AppFonts.mono)
            )
        }
        StepKind.Scenario -> {
            statusPill(NodeKind.Scenario)
            // The count appears only when the scenario resolved, e.g. four units shows "4 units".
            childFlow?.let { caption("${it.units().size} units") }
        }
    }
}
