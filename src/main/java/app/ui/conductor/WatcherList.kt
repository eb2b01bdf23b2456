/*
 * Renders a collapsible sidebar tree of watchers from ScenarioController data. The public function
 * walks the chain groups at depth 0, and a recursive private composable walks their dependencies,
 * indenting each level one step deeper. Open and closed state lives in the shared
 * SidebarToggleState: chain groups use its primary toggles and dependencies use its second set.
 * Selection is passed down as a set of entry keys, and clicks report an entry key through
 * onSelect.
 */
@file:JvmName("WatcherList")

package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

/**
 * Nested watcher tree. Each chain group that has entries, or dependencies
 * with watchers, gets an expandable row. When open, it lists its entries and
 * then those dependencies, each dependency nested the same way one level
 * deeper.
 *
 * [emptyLabel], if given, is shown when no group had anything to render.
 */
@Composable
internal fun WatcherList(
    controller: ScenarioController,
    selected: Set<String>,
    subtitle: String,
    toggles: SidebarToggleState,
    onSelect: (String) -> Unit,
    emptyLabel: String? = null,
) {
    val chains = controller.chainGroups()
    // Counts only groups that actually produced a row, so chains skipped for having nothing do not
    // count; this decides whether the empty label appears.
    var rendered = 0
    chains.forEach { chain ->
        val entries = controller.entriesOf(chain.id)
        // Dependencies with zero watchers are dropped before the emptiness check, so a chain whose
        // only dependencies have no watchers is skipped entirely.
        val childDeps = controller.dependenciesOf(chain.id).filter { controller.watcherCount(it.id) > 0 }
        if (entries.isEmpty() && childDeps.isEmpty()) return@forEach
        rendered++
        val open = toggles[chain.id]
        ExpandableRow(
            0,
            chain.label,
            controller.groupWatcherCount(chain.id),
            open,
            { FolderIcon() },
            { toggles.toggle(chain.id) },
        )
        // A closed group still counts as rendered, so collapsing every group never brings back the
        // empty label.
        if (open) {
            entries.forEach { entry ->
                WatcherEntryRow(controller, entry, 1, selected, subtitle, onSelect)
            }
            childDeps.forEach { dep ->
                WatcherGroupRow(controller, dep, 1, selected, subtitle, toggles, onSelect)
            }
        }
    }
    // With three chains that all have no entries and no watched dependencies, rendered stays 0 and
    // the label shows; with a null emptyLabel nothing appears.
    if (rendered == 0 && emptyLabel != null) FaintLabel(emptyLabel)
}

@Composable
private fun WatcherEntryRow(
    controller: ScenarioController,
    entry: WatcherEntry,
    depth: Int,
    selected: Set<String>,
    subtitle: String,
    onSelect: (String) -> Unit,
) {
    // The tone comes from the entry's current status, and the row is marked selected when its key
    // is in the selected set.
    ScenarioRow(
        depth,
        entry.label,
        ChainPositionMapper.toneOf(controller.statusOf(entry.key)),
        entry.key in selected,
        subtitle,
        { onSelect(entry.key) },
        rememberSelectCallback(entry.key),
    )
}

@Composable
private fun WatcherGroupRow(
    controller: ScenarioController,
    dep: ProjectDependency,
    depth: Int,
    selected: Set<String>,
    subtitle: String,
    toggles: SidebarToggleState,
    onSelect: (String) -> Unit,
) {
    val childEntries = controller.entriesOfDependency(dep.id)
    // A child that passes the watcher filter can still draw nothing if it has no entries and no
    // watched dependencies of its own.
    val childDeps = controller.dependenciesOfDependency(dep.id).filter { controller.watcherCount(it.id) > 0 }
    // Recursion ends here, without drawing a row, for a dependency that has nothing beneath it.
    if (childEntries.isEmpty() && childDeps.isEmpty()) return
    val open = toggles.isSecondEnabled(dep.id)
    ExpandableRow(
        depth,
        dep.label,
        controller.watcherCount(dep.id),
        open,
        { FolderIcon() },
        { toggles.toggleSecond(dep.id) },
    )
    if (open) {
        // Indentation grows by one per level: a chain sits at depth 0, its dependency at 1, and
        // that dependency's entries and children at 2.
        childEntries.forEach { entry ->
            WatcherEntryRow(controller, entry, depth + 1, selected, subtitle, onSelect)
        }
        childDeps.forEach { child ->
            WatcherGroupRow(controller, child, depth + 1, selected, subtitle, toggles, onSelect)
        }
    }
}

// An 11dp indigo folder icon.
@Composable
internal fun FolderIcon() = Icon(
    ConductorIcons.folder,
    size = 11.dp,
    tint = ConductorChromeTokens.indigo,
)
