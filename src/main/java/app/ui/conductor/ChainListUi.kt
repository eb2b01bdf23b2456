/*
 * Renders chains as collapsible groups: entries are bucketed by group id, then walked in the order
 * browserState gives groups. Each non-empty group draws a header row whose click flips its
 * expanded flag in tabState. Expanded groups list their entries as indented rows showing mode
 * tone, membership in enabledIds and slot count.
 */
package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Stateless helpers that render the chain list, grouped by chain.
 * Receives domain types and primitive callbacks — no ViewModel references.
 */

@Composable
fun renderChains(
    browserState: BrowserState,
    entries: List<ChainEntry>,
    enabledIds: Set<String>,
    tabState: LibraryTabState,
    onSelect: (String) -> Unit,
) {
    // Entries keep their input order inside each bucket; an entry whose groupId is absent from
    // browserState.groups() is never drawn.
    val byGroup = mutableMapOf<String, MutableList<ChainEntry>>()
    for (e in entries) {
        byGroup.getOrPut(e.groupId()) { mutableListOf() }.add(e)
    }

    var shownCount = 0
    for (group in browserState.groups()) {
        val groupEntries = byGroup[group.id()] ?: emptyList()
        // Empty groups are skipped before counting, so they add no header and do not raise
        // shownCount.
        if (groupEntries.isEmpty()) continue
        shownCount++
        val expanded = tabState.isExpanded(group.id())
        // Keyed on tabState and group so the toggle lambda stays the same instance across
        // recompositions until either changes.
        val toggle = remember(tabState, group) {
            { tabState.toggleSecond(group.id()) }
        }
        ExpandableRow(
            depth = 0,
            label = group.label(),
            count = groupEntries.size,
            expanded = expanded,
            leading = IconSlots.INSTANCE.placeholder as @Composable () -> Unit,
            onClick = toggle,
        )
        if (expanded) {
            for (entry in groupEntries) {
                val mode = browserState.modeOf(entry.id())
                val isActive = entry.id() in enabledIds
                // Keyed on onSelect and entry, so each row reuses its callback until either
                // changes.
                val sel = remember(onSelect, entry) { { onSelect(entry.id()) } }
                ChainSlotRow(entry, mode, isActive, sel)
            }
        }
    }

    // For example, an empty entries list, or entries whose group ids match no listed group, leave
    // shownCount at 0 and show this label.
    if (shownCount == 0) {
        FaintLabel("No chains available")
    }
}

@Composable
private fun ChainSlotRow(
    entry: ChainEntry,
    mode: ChainMode,
    isActive: Boolean,
    onSelect: () -> Unit,
) {
    val posLabel = ChainPositionMapper.toneOf(mode)
    ScenarioRowWithAction(
        depth = 1,
        label = entry.title(),
        tone = posLabel,
        active = isActive,
        activeHint = "in chain",
        onToggle = onSelect,
        detail = "${entry.slots().size} slots",
        leading = IconSlots.INSTANCE.iconSample as @Composable () -> Unit,
    )
}
