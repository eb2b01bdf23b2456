/*
 * Shows a fixed-size dialog for picking a watcher unit and adding it. WatchersContent alone owns
 * the query text, the selected id and the footer error. The query filters the candidates through
 * PillBuilder.filterByQuery. Clicking a row sets the selection and clears the error. Add passes
 * the selected id to draftFor, and New watcher unit calls onNewUnit; in both cases the returned
 * string becomes the shown error, and null clears it. The private composables below get only
 * values and callbacks, and keep no state except their scroll positions.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.LinkButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Adding a watcher: a searchable list of units, the chosen unit's detail, and a
 * footer to add it, make a new watcher unit, or cancel.
 */
@Composable
fun WatchersContent(
    candidates: List<WatcherCandidate>,
    loading: Boolean,
    modifier: Modifier,
    draftFor: (String) -> String?,
    /** Makes a new watcher unit; the returned error, if any. */
    onNewUnit: () -> String?,
    onCancel: () -> Unit,
) {
    // These are held with remember, so they last only while this dialog stays in composition;
    // reopening it starts with an empty query, no selection and no error.
    var query by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Refiltered only when the candidate list or the query changes, not on each recomposition.
    val visible = remember(candidates, query) { PillBuilder.filterByQuery(candidates, query) }
    // Looked up in the full list, not in visible, so a selection stays even when the query hides
    // its row. It turns null if a new candidate list no longer has that id.
    val selected = candidates.firstOrNull { it.id == selectedId }
    // Does nothing with no selection. Otherwise draftFor's result replaces the error, so a
    // successful add that returns null also clears an earlier message.
    val onAdd = { selected?.let { formError = draftFor(it.id) } }

    // Dismissing the dialog goes to onCancel, the same as the Cancel button.
    ConductorDialog(width = 520.dp, height = 560.dp, modifier = modifier, onDismiss = onCancel) {
        Text(
            "Add watcher", modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 14.dp, vertical = 9.dp), color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        HDivider()
        SearchField(query = query, onQueryChange = { query = it })
        HDivider()
        // weight with fill = false lets the list shrink to its rows but caps it at the space left.
        // A long list scrolls instead of pushing the detail and footer out of the fixed 560dp
        // height.
        Column(modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState())) {
            if (visible.isEmpty()) {
                // Loading is checked first, so a query typed while units are still loading shows
                // "Checking units…" rather than the no-match text.
                EmptyHint(
                    when {
                        loading -> "Checking units…"
                        query.isNotBlank() -> "No watcher unit matches"
                        else -> "No unit is a watcher yet: make one with New watcher unit"
                    },
                )
            }
            for (candidate in visible) {
                // Picking another row drops the error, because that error belonged to the previous
                // choice.
                WatcherRow(candidate = candidate, selected = candidate.id == selectedId) {
                    selectedId = candidate.id
                    formError = null
                }
            }
        }
        // No detail area is drawn until the selection resolves to a candidate.
        if (selected != null) WatcherDetail(selected)

        HDivider()
        AddWatcherForm(
            error = formError,
            canAdd = selected != null,
            onAdd = { onAdd() },
            onNewUnit = { formError = onNewUnit() },
            onCancel = onCancel,
        )
    }
}

/** The query box: a magnifier, then the field, nothing else. */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.search, size = 11.dp, tint = ConductorChromeTokens.textFaint)
        // autoFocus puts the cursor in the search box as soon as the dialog opens.
        BareTextInput(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = "Search units",
            autoFocus = true,
        )
    }
}

/**
 * One unit as a picker row: its title and subtitle, what it watches, and a
 * warning for any ignored commands.
 */
@Composable
private fun WatcherRow(candidate: WatcherCandidate, selected: Boolean, onClick: () -> Unit) {
    // The selected row is tinted with indigo at 16% alpha; other rows stay transparent.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(
                    if (selected) ConductorChromeTokens.indigo.copy(alpha = 0.16f)
                    else Color.Transparent,
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The subtitle has no weight, so the Row measures it first. The title gets what is
            // left and is ellipsized before the subtitle is.
            Text(candidate.title, modifier = Modifier.weight(1f, fill = false), color = ConductorChromeTokens.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(candidate.subtitle, color = ConductorChromeTokens.textFaint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text("watches " + candidate.count, color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp, fontFamily = AppFonts.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The warning line appears only when formatIgnoredCommands returns non-null text.
        PillBuilder.formatIgnoredCommands(candidate.ignoredCommands)?.let {
            Text(it, color = ConductorChromeTokens.warn, fontSize = 10.5.sp, maxLines = 1)
        }
    }
}

@Composable
private fun EmptyHint(message: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
    }
}

/** The selected unit's expression in a scrollable box, or "(empty)" when blank. */
@Composable
private fun WatcherDetail(candidate: WatcherCandidate) {
    HDivider()
    // ifBlank also treats whitespace-only expressions as "(empty)". The 140dp cap with its own
    // scroll stops a long expression from growing the dialog.
    Text(
        candidate.expression.ifBlank { "(empty)" },
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(max = 140.dp)
                .background(ConductorChromeTokens.bg0)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 11.sp,
        fontFamily = AppFonts.mono,
    )
}

/** The footer: make a new watcher unit, show the last error, cancel, or add the selection. */
@Composable
private fun AddWatcherForm(
    error: String?,
    canAdd: Boolean,
    onAdd: () -> Unit,
    onNewUnit: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkButton("New watcher unit", onClick = onNewUnit, modifier = Modifier.uiId("watchers.newUnit"), enabled = true)
        // The error Text is always present with weight 1f, even when empty. That keeps Cancel and
        // Add pinned to the right whether or not there is an error.
        Text(error.orEmpty(), modifier = Modifier.weight(1f), color = ConductorChromeTokens.fail, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(4.dp))
        GhostActionButton("Cancel", onClick = onCancel)
        // Add stays disabled until a candidate is selected, which matches the no-op path in onAdd.
        PrimaryActionButton("Add", enabled = canAdd, onClick = onAdd)
    }
}
