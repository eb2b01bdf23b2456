/*
 * Renders one unit's watchers as a horizontally scrolling strip of pills, followed by a summary
 * line and an optional add-watcher dialog. Browser entries are turned into a load-state map off
 * the main thread. PillBuilder then combines that map with the snapshot's watchers and hits to
 * build the pills. Each pill is drawn as a chip with a tooltip, an optional hit badge and a
 * removal popup. User actions go out through the browser.actions callbacks, keyed by
 * snapshot.owner and the pill id.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ChromeButton
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The panel for snapshot.owner. It builds pills, lays out the strip with the leading and trailing
 * slots, and composes the add dialog only while its open flag is set.
 */
@Composable
fun watcherPanel(
    browser: BrowserState,
    snapshot: WatcherPanelSnapshot,
    trailing: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    onUnitCreated: (String) -> Unit = {}
) {
    val metadata = snapshot.owner
    // Starts as an empty map and fills in asynchronously, so the first pills are built with no
    // load states and are rebuilt once the map arrives.
    val unitStates = rememberUnitStates(browser.entries)
    // The pills are rebuilt whenever any of these four keys changes. Other recompositions reuse
    // the cached list.
    val pills = remember(
        snapshot.watchers,
        browser.entries,
        unitStates,
        snapshot.hits
    ) {
        PillBuilder.buildPills(
            snapshot.watchers,
            browser.entries,
            unitStates,
            snapshot.hits
        )
    }

    // Keyed on the owner, so the dialog flag goes back to closed when the panel is shown for a
    // different unit.
    val addDialogOpen = remember(metadata) {
        mutableStateOf(false)
    }
    // The 20dp side and bottom padding sits outside the semantics node. The hairline vertical
    // padding is applied inside it, so it becomes part of the tagged area's content.
    val modifier = WatcherTags.watchersTag(metadata.getTags())
        .fillMaxWidth()
        .padding(
            start = 20.dp,
            end = 20.dp,
            bottom = 10.dp
        )
        .semantics {
            contentDescription = "Watchers"
        }
        .padding(vertical = ConductorChromeStyles.strokeHairline)
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ConductorChromeStyles.gapMedium)
    ) {
        // Takes all width left after the summary and trailing content and scrolls horizontally.
        // Long watcher lists therefore never push the summary off screen.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .padding(vertical = ConductorChromeStyles.paddingSnug),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ConductorChromeStyles.gapMedium)
        ) {
            // Leading content always comes before the pills, and the add button always comes after
            // them, so both scroll with the pills.
            leading?.invoke()
            for (pill in pills) {
                watcherRow(
                    pill,
                    metadata,
                    browser.actions
                )
            }
            ChromeButton(
                label = "Add watcher",
                onClick = {
                    addDialogOpen.value = true
                },
                modifier = WatcherTags.addWatcherTag(metadata.getTags()),
                filled = true
            )
        }
        // Sits outside the scrolling row, so it stays visible however far the pills are scrolled.
        watcherSummary(pills)
        trailing?.invoke()
    }

    // Candidates and callbacks exist only while the dialog is open. Closing it drops the
    // remembered candidate list.
    if (addDialogOpen.value) {
        val candidates = remember(
            browser.entries,
            snapshot.watchers,
            unitStates
        ) {
            PillBuilder.buildCandidates(
                browser,
                snapshot.watchers,
                unitStates
            )
        }
        // Not remembered, so it is recomputed on every recomposition while the dialog is open.
        val allUnresolved = PillBuilder.isAllUnresolved(
            browser.entries,
            unitStates
        )
        val pickerModifier = WatcherTags.watcherPickerTag(metadata.getTags())
        // A null lookup result closes the dialog. A non-null result keeps it open and is handed
        // back to WatchersContent.
        val onLookup = { query: String ->
            val result = browser.actions.getLookup().invoke(
                metadata,
                query
            )
            if (result == null) {
                addDialogOpen.value = false
            }
            result
        }
        // Returns null on success or an error message on failure. The dialog can show the error
        // and stay open for another try.
        val onAdd = {
            val result =
                WatcherHelper.evaluateWatcher(
                    browser,
                    metadata
                )
            val e = result.exceptionOrNull()
            val error: String?
            if (e == null) {
                // Only on success does the dialog close and the new unit's name go to onUnitCreated.
                val unitName = result.getOrThrow()
                addDialogOpen.value = false
                onUnitCreated(unitName)
                error = null
            } else {
                // Uses a generic message when the exception carries none.
                error =
                    e.message
                        ?: "Couldn't add the new unit"
            }
            error
        }
        val onDismiss = {
            addDialogOpen.value = false
        }
        WatchersContent(
            candidates,
            allUnresolved,
            pickerModifier,
            onLookup,
            onAdd,
            onDismiss
        )
    }
}

/**
 * produceState restarts its producer each time entries changes and builds the map on
 * Dispatchers.Default. Until the new map is assigned, callers keep seeing the previous value,
 * which is the empty map on first composition.
 */
@Composable
private fun rememberUnitStates(entries: List<WatcherEntry>): Map<String, LoadState> {
    return produceState<Map<String, LoadState>>(
        initialValue = emptyMap(),
        entries
    ) {
        value = withContext(Dispatchers.Default) {
            WatchStatus.toStateMap(entries)
        }
    }.value
}

/**
 * Shows nothing for an empty list. Otherwise it shows the total hits if any exist, else the
 * watcher count. For example, hits of 2, 0 and 1 give "3 hits", while three pills with no hits
 * give "3 watchers".
 */
@Composable
private fun watcherSummary(list: List<WatcherPill>) {
    if (!list.isEmpty()) {
        var hits = 0
        for (pill in list) {
            hits += pill.hits
        }
        Text(
            text = if (hits > 0) pluralize(
                hits,
                "hit"
            ) else pluralize(
                list.size,
                "watcher"
            ),
            color = ConductorChromeTokens.textMuted,
            maxLines = 1,
            style = ConductorChromeStyles.captionStyle
        )
    }
}

/**
 * Only exactly 1 takes the singular. pluralize(1, "hit") gives "1 hit", and pluralize(4,
 * "watcher") gives "4 watchers".
 */
private fun pluralize(i: Int, s: String): String {
    return if (i == 1) "1 $s" else "$i ${s}s"
}

/**
 * One removal callback, onWatch, serves three places: the menu entry, the chip's close icon and
 * the confirmation popup.
 */
@Composable
private fun watcherRow(pill: WatcherPill, metadata: UnitInfo, actions: WatchActions) {
    val onWatch =
        {
            actions.getOnWatch()
                .invoke(
                    metadata,
                    pill.id
                )
        }
    // Keyed on owner and pill id, so an open popup does not carry over to a different pill that
    // reuses this slot.
    val confirmRemove =
        remember(metadata, pill.id) { mutableStateOf(false) }
    WatcherCard(
        menu = {
            listOf(
                MenuEntry.ActionItem(
                    "Remove watcher",
                    ConductorIcons.trash,
                    danger = true,
                    onClick = onWatch
                )
            )
        },
        anchor = { _ ->
            ChromeTooltip(describeStatus(pill)) {
                // The Box lets the badge align to the chip's corner and keeps the popup anchored
                // to the chip.
                Box(WatcherTags.watcherPillTag(metadata.getTags())) {
                    watcherChip(
                        pill,
                        onClick = { confirmRemove.value = true },
                        onClose = onWatch
                    )
                    if (pill.hits > 0) {
                        // The badge overlaps the chip's top-right corner
                        countBadge(
                            pill.hits,
                            Modifier.align(Alignment.TopEnd)
                                .offset(ConductorChromeStyles.paddingSnug, -ConductorChromeStyles.paddingSnug)
                        )
                    }
                    // The popup can set a run limit through onSetMaxRuns, remove the watcher, or
                    // just clear the flag to close itself.
                    if (confirmRemove.value) {
                        RemoveWatcherPopup(
                            pill,
                            WatcherTags.watcherMenuTag(metadata.getTags()),
                            { runs: Int ->
                                actions.getOnSetMaxRuns()
                                    .invoke(
                                        metadata,
                                        pill.id,
                                        runs
                                    )
                            },
                            onWatch,
                            { confirmRemove.value = false }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Builds the tooltip text. MISSING and INELIGIBLE explain the problem. HIT and READY describe the
 * trigger, or fall back to the pill name when there is no trigger.
 */
private fun describeStatus(pill: WatcherPill): String {
    return when (pill.status) {
        LookupResult.MISSING -> "Its unit is missing"
        LookupResult.INELIGIBLE -> "Not a watcher: ${pill.problem}"
        else -> {
            // Copied to a local so the null check smart-casts.
            val trigger = pill.trigger
            if (trigger != null) "Watches $trigger" else pill.name
        }
    }
}

/**
 * Clicking the chip body opens the confirmation popup. The close icon has its own clickable and
 * removes the watcher directly, with no confirmation.
 */
@Composable
private fun watcherChip(pill: WatcherPill, onClick: () -> Unit, onClose: () -> Unit) {
    val missing = pill.status == LookupResult.MISSING
    val modifier =
        Modifier.height(ConductorChromeStyles.heightBar)
            .background(
                color = ConductorChromeTokens.bg2,
                shape = ConductorChromeStyles.panelShape
            )
            .border(
                width = ConductorChromeStyles.strokeThin,
                color = ConductorChromeTokens.border,
                shape = ConductorChromeStyles.panelShape
            )
            .clickable(onClick = onClick)
            .padding(
                start = ConductorChromeStyles.gapWide,
                end = ConductorChromeStyles.gapSmall
            )
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ConductorChromeStyles.paddingCompact)
    ) {
        // A small dot coloured by statusColor, so the status is visible without opening the
        // tooltip.
        Box(
            modifier =
                Modifier.size(ConductorChromeStyles.iconSmall)
                    .background(
                        color = statusColor(pill.status),
                        shape = CircleShape
                    )
        )
        // For example, a missing pill named "build" reads "build (missing)" and is drawn in the
        // faint colour.
        val label = if (missing) pill.name + " (missing)" else pill.name
        val labelColor =
            if (missing) ConductorChromeTokens.textFaint else ConductorChromeTokens.text
        // The width is capped and overflow is ellipsized, so one long name cannot stretch the chip
        // without limit.
        Text(
            modifier =
                Modifier.widthIn(max = ConductorChromeStyles.dropdownWidth),
            text = label,
            color = labelColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ConductorChromeStyles.bodyStyle
        )
        // Copied to a local so the null check smart-casts before Text uses it.
        val maxRunsLabel = pill.maxRunsLabel
        if (maxRunsLabel != null) {
            Text(
                text = maxRunsLabel,
                color = ConductorChromeTokens.textMuted,
                maxLines = 1,
                style =
                    ConductorChromeStyles.codeStyle
            )
        }

        Icon(
            ConductorIcons.close,
            modifier = Modifier.clickable(onClick = onClose),
            size = ConductorChromeStyles.chipInset,
            tint = ConductorChromeTokens.textMuted
        )
    }
}

/**
 * The minimum width equals the height, so a one-digit count draws as a circle. Longer counts
 * stretch CircleShape into a rounded pill.
 */
@Composable
private fun countBadge(count: Int, modifier: Modifier) {
    val badgeModifier =
        modifier.widthIn(min = ConductorChromeStyles.paddingWide)
            .height(ConductorChromeStyles.paddingWide)
            .background(
                color = ConductorChromeTokens.PillBg.indigo,
                shape = CircleShape
            )
            .border(
                width = ConductorChromeStyles.strokeThin,
                color = ConductorChromeTokens.indigo,
                shape = CircleShape
            )
            .padding(horizontal = ConductorChromeStyles.gapTiny)
    Box(
        modifier = badgeModifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = count.toString(),
            color = ConductorChromeTokens.PillBg.indigoFg,
            maxLines = 1,
            style = ConductorChromeStyles.badgeStyle
        )
    }
}

/**
 * The when has no else branch and must cover every LookupResult value. Adding a value to that enum
 * therefore requires a colour here.
 */
@Composable
private fun statusColor(status: LookupResult): Color {
    return when (status) {
        LookupResult.MISSING -> ConductorChromeTokens.textFaint
        LookupResult.INELIGIBLE -> ConductorChromeTokens.warn
        LookupResult.HIT -> ConductorChromeTokens.indigo
        LookupResult.READY -> ConductorChromeTokens.teal
    }
}
