/*
 * Renders a scenario's steps as a panel: a header with the step count and an "Open scenario" link,
 * then one clickable row per entry of chain.steps(). Each row finds its step either among the
 * chain's inline units or among the browser's watchers. It looks up the step's run status by chain
 * id, position and step, then shows a number, badge, label, optional ok/fail text and a run
 * button. Row clicks and the link are passed back through onSelect and onOpen.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.actionButton
import ge.devtool.app.ui.chrome.statusBadge
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Scenario contents: a header plus one selectable row per step, each with a
 * run button for its flow.
 */
@Composable
fun ScenarioSection(
    chain: ChainFlow,
    browser: BrowserState,
    onSelect: (String) -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .uiId("chain.contents")
                .fillMaxWidth()
                .padding(start = 56.dp, top = 6.dp, end = 14.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The count is the full size of chain.steps(), so steps that resolve to nothing are
        // counted too.
        ContentsHeader(count = chain.steps().size, onOpen = onOpen)
        // The index is passed on so each row can show a 1-based number and ask for status by
        // position. A step string that appears twice therefore gets a separate status lookup for
        // each occurrence.
        chain.steps().forEachIndexed { i, step ->
            ContentsStepRow(browser, chain, i, step, onSelect)
        }
    }
}

/** Section label + an "Open scenario" link that calls [onOpen]. */
@Composable
private fun ContentsHeader(
    count: Int,
    onOpen: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "SCENARIO CONTENTS · $count units",
            color = ConductorChromeTokens.textFaint,
            style = tightTextStyle(10.sp, FontWeight.SemiBold, 1.5.sp, AppFonts.mono),
        )
        // The weighted spacer takes the leftover width, pushing the link to the right edge.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.clickable { onOpen() }.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Open scenario",
                color = ConductorChromeTokens.indigo,
                style = tightTextStyle(12.sp, FontWeight.SemiBold),
            )
            Icon(ConductorIcons.chevron, null, 10.dp, ConductorChromeTokens.indigo)
        }
    }
}

/**
 * Builds one step row, in which the inline check decides which source the label comes from and
 * whether the row counts as missing. A missing row still renders with a placeholder label, but it
 * cannot be selected.
 */
@Composable
private fun ContentsStepRow(
    browser: BrowserState,
    chain: ChainFlow,
    i: Int,
    step: String,
    onSelect: (String) -> Unit,
) {
    val inline = ChainKeys.isInline(step)

    // Inline steps resolve from the chain's own units, reference steps from the browser's watchers.
    val unit = if (inline) chain.inlineUnits()[step] else null
    val w = if (inline) null else browser.watcherFor(step)
    val status = browser.statusOf(chain.id(), i, step)
    // This is true when the lookup for the branch that applies came back null. It disables the row
    // click and feeds statusColor.
    val missing = if (inline) unit == null else w == null
    // The source is remembered per step string, so a different step at this position gets a fresh
    // hover source.
    val rowInteraction = remember(step) { MutableInteractionSource() }
    val rowHovered by rowInteraction.collectIsHoveredAsState()
    val rowBg = if (rowHovered) ConductorChromeTokens.bg2 else Color.Transparent
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .hoverable(rowInteraction)
                .clip(RoundedCornerShape(6.dp))
                .background(rowBg)
                .clickable(enabled = !missing) { onSelect(step) }
                .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The number is 1-based and zero-padded to two digits: index 0 shows "01" and index 11
        // shows "12". A 100th step would print three digits in the same 20dp width.
        Text(
            "%02d".format(i + 1),
            modifier = Modifier.width(20.dp),
            color = ConductorChromeTokens.textFaint,
            style = tightTextStyle(11.sp, letterSpacing = 0.5.sp, fontFamily = AppFonts.mono),
        )
        statusBadge(status.toVariant())
        // Fallback order is the inline unit's label, then the watcher's label, then a placeholder
        // naming the raw step.
        val label = unit?.label() ?: w?.label() ?: "(missing $step)"
        val tint = statusColor(missing, status)
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        StepStatusLabel(status)
        actionButton(
            ConductorIcons.play,
            "Run flow",
            ActionTint.Run,
            onClick = { w?.let { browser.actions().runUnit().invoke(it.ref) } },
            size = 10.dp,
            modifier = Modifier.size(22.dp),
        )
    }
}

/**
 * Shows "ok" for Passed and "fail" for Failed, each in its status color.
 */
@Composable
private fun StepStatusLabel(status: ChainMode) {
    val labelAndTint =
        when (status) {
            ChainMode.Passed -> Pair("ok", ConductorChromeTokens.pass)
            ChainMode.Failed -> Pair("fail", ConductorChromeTokens.fail)
            else -> return
        }
    Text(
        labelAndTint.first,
        color = labelAndTint.second,
        style = tightTextStyle(11.sp, fontFamily = AppFonts.mono),
    )
}
