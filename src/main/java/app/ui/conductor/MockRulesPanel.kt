/*
 * Renders a dialog for searching, inspecting and picking mock rules, using a repository that a
 * composition local supplies. RulesPanel collects the repository's mock, group and selection flows
 * and derives the picked, removed and local id sets from them. It bundles these sets with the
 * search-filtered list into one RuleListSnapshot for RuleList, which draws removed entries above
 * the rules. Clicking a row only moves the highlight shown by RuleDetail on the right. A checkbox
 * tap sends MockSelection.toggle(id) to the caller, and the picked set comes back in as the
 * selected parameter.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.MockRulePreview
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.CheckMark
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

/**
 * These fixed sizes keep the split layout steady whatever the list length. LabelWidth lines up the
 * match keys in RuleDetail as one column, and BodyMaxHeight caps each code block so that a long
 * body scrolls inside it instead of stretching the detail pane.
 */
private val SidebarWidth = 380.dp
private val PanelHeight = 520.dp
private val LabelWidth = 96.dp
private val BodyMaxHeight = 240.dp

/**
 * The panel keeps no picked state of its own: the caller owns selected, and a tick changes only
 * after the caller passes a new set. Search text and the clicked id are remembered locally and are
 * lost when the panel leaves composition.
 */
@Composable
fun RulesPanel(
    selected: Set<String>,
    onSelect: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The value is read from a composition local, so a provider must exist above this panel in the
    // tree.
    val repository = MockLocals.getLocalMocks().current
    val mocks by repository.mocks.collectAsState()
    val groups by repository.groups.collectAsState()
    val activePick by repository.selected.collectAsState()
    // Keyed on both selected and mocks, so the picked and missing sets recompute when either the
    // caller's choice or the repository's rule list changes. Missing ids are drawn as removed
    // rows.
    val selectedIds = remember(selected, mocks) { MockListUtils.selectedMockIds(selected, mocks) }
    val missing = remember(selected, mocks) { MockListUtils.missingRuleIds(selected, mocks) }
    // This set depends on the repository's groups and its own selection flow, not on the caller's
    // selected set. Rows whose id appears in it get a "local" tag.
    val localIds = remember(mocks, groups, activePick) {
        MockListUtils.mockIdsOutsideSelectedGroups(mocks, groups, activePick)
    }
    var search by remember { mutableStateOf("") }
    // The lookup below searches the full mocks list, not filtered, so a clicked rule stays in the
    // detail pane even after the search hides it. If that rule leaves the repository, the fallback
    // chain takes over.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Recomputes only when the rule list or the search text changes, not on every recomposition.
    val filtered = remember(mocks, search) { MockListUtils.filterMocksByQuery(mocks, search) }
    // Clicked rule first, else the first picked visible rule, else the first visible rule.
    val mock = mocks.firstOrNull { it.id == selectedId } ?: filtered.firstOrNull { it.id in selectedIds } ?: filtered.firstOrNull()

    // onDone is handed to the dialog here as well as to the Done button below.
    ConductorDialog(
        980.dp,
        680.dp,
        Modifier.uiId("scenario.mockRules"),
        onDone,
        null,
        true,
    ) {
        Text(
            "Mock rules",
            modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 14.dp, vertical = 9.dp),
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        HDivider()
        // PanelHeight fixes the body height, so the sidebar and the detail pane keep the same size
        // whichever one has more content.
        Row(modifier = Modifier.fillMaxWidth().height(PanelHeight)) {
            Column(modifier = Modifier.width(SidebarWidth).fillMaxHeight()) {
                SearchField(search) { search = it }
                HDivider()
                // noRules comes from the unfiltered mocks, so RuleList can tell an empty
                // repository apart from a search with no hits. A row click only sets selectedId,
                // while a checkbox goes through MockSelection.toggle to onSelect.
                RuleList(
                    RuleListSnapshot(filtered, selectedIds, missing, localIds, mock?.id, mocks.isEmpty()),
                    { selectedId = it },
                    { onSelect(MockSelection.toggle(it)) },
                )
            }
            VDivider()
            Box(Modifier.weight(1f).fillMaxHeight().background(ConductorChromeTokens.bg0)) {
                // mock is null only when no clicked id resolves and the filtered list is empty.
                if (mock == null) EmptyHint("Click a rule to see what it answers") else RuleDetail(mock)
            }
        }
        HDivider()
        Row(
            modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The count uses the derived selectedIds, the same set that drives the ticks in the
            // list, not the raw selected parameter.
            Text(
                "${selectedIds.size} picked · a picked rule answers only in runs that pick it",
                modifier = Modifier.weight(1f),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            PrimaryActionButton("Done", onClick = onDone)
        }
    }
}

/**
 * Stateless: the text lives in RulesPanel, and each keystroke updates search there, which reruns
 * the filter.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ConductorIcons.search, size = 11.dp, tint = ConductorChromeTokens.textFaint)
        BareTextInput(value, onValueChange, Modifier.weight(1f), "Search rules", singleLine = true)
    }
}

/**
 * The empty hint appears only when both lists are empty, so removed picks still show even when the
 * search matches nothing. Lazy keys must be unique within one list. Removed rows carry a
 * "removed:" prefix to keep them apart from rule rows, which are keyed by raw id.
 */
@Composable
private fun RuleList(snapshot: RuleListSnapshot, onSelected: (String) -> Unit, onNotify: (String) -> Unit) {
    if (snapshot.networkMocks.isEmpty() && snapshot.missingIds.isEmpty()) {
        EmptyHint(if (snapshot.noRules) "No rules yet: make one in Network › Rules" else "No rule matches")
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Removed entries ignore the search and always sit on top. Their checkbox toggles the id
        // like any other, which lets a pick be dropped after its rule is gone.
        items(snapshot.missingIds, key = { "removed:$it" }) { key -> RemovedRuleRow(key) { onNotify(key) } }
        items(snapshot.networkMocks, key = { it.id }) { mock ->
            RuleRow(
                mock = mock,
                state = MockItemState(
                    picked = mock.id in snapshot.pickedIds,
                    local = mock.id in snapshot.localIds,
                    highlighted = mock.id == snapshot.highlightedId,
                ),
                onToggle = { onNotify(mock.id) },
                onSelect = { onSelected(mock.id) },
            )
        }
    }
}

/**
 * The whole row selects on click. The checkbox's own toggleable takes taps inside its bounds, so
 * ticking does not also move the highlight. Disabled rules are drawn at half opacity but can still
 * be picked. The last column shows "Server" for rewrite rules and the response code otherwise.
 */
@Composable
internal fun RuleRow(mock: NetworkMock, state: MockItemState, onSelect: () -> Unit, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (state.highlighted) ConductorChromeTokens.indigo.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onSelect)
            .padding(start = 6.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The description switches between Drop and Pick, so assistive tools announce the action
        // the tap will take.
        PickCheckbox(state.picked, "${if (state.picked) "Drop" else "Pick"} rule ${MockRulePreview.title(mock)}", onToggle)
        Text(MockListUtils.methodLabel(mock), modifier = Modifier.width(44.dp), color = ConductorChromeTokens.textDim, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.mono, maxLines = 1)
        Text(
            MockRulePreview.title(mock),
            modifier = Modifier.weight(1f).padding(vertical = 7.dp),
            color = ConductorChromeTokens.text.copy(alpha = if (mock.isEnabled) 1f else 0.5f),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (state.local) SectionLabel("local")
        Text(if (mock.isRewrite) "Server" else "${mock.responseCode}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono, maxLines = 1)
    }
}

/**
 * Always drawn checked, since its id is still in the selection. It has no row click, so it is
 * never highlighted and never shown in the detail pane.
 */
@Composable
internal fun RemovedRuleRow(key: String, onToggle: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 6.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PickCheckbox(true, "Drop removed rule $key", onToggle)
        Text(key, modifier = Modifier.weight(1f).padding(vertical = 7.dp), color = ConductorChromeTokens.textMuted, fontSize = 12.sp, fontFamily = AppFonts.mono, overflow = TextOverflow.Ellipsis, maxLines = 1)
        SectionLabel("removed")
    }
}

/**
 * toggleable's proposed value is ignored. onToggle leaves the new state to the caller, so the mark
 * flips only when checked comes back changed.
 */
@Composable
private fun PickCheckbox(checked: Boolean, label: String, onToggle: () -> Unit) {
    Box(
        modifier = Modifier
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
            .semantics(mergeDescendants = false) { contentDescription = label }
            .padding(6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        CheckMark(checked, size = 16.dp)
    }
}

@Composable
private fun SectionLabel(label: String) {
    Text(label, modifier = Modifier.background(ConductorChromeTokens.bg4).padding(horizontal = 5.dp, vertical = 1.dp), color = ConductorChromeTokens.textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

@Composable
private fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
    }
}

/**
 * The branch depends on the flags together with payload presence. A rewrite needs isRewrite and a
 * non-null rewrite, and a stream needs isStream and a non-null stream. Every other case, including
 * a set flag with a null payload, falls through to the response list.
 */
@Composable
private fun RuleDetail(mock: NetworkMock) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(MockRulePreview.title(mock), color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MockRulePreview.matchLines(mock).forEach { (key, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Text(key, modifier = Modifier.width(LabelWidth), color = ConductorChromeTokens.textMuted, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 1)
                    Text(value, modifier = Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono, lineHeight = 17.sp)
                }
            }
        }
        // Copying the nullable properties into locals lets the when branches smart-cast them to
        // non-null.
        val stream = mock.stream
        val rewrite = mock.rewrite
        // The highlighter is part of every remember key below, so a body preview is rebuilt
        // whenever it or the step, reply or response changes.
        val highlighter = jsonHighlighter()
        when {
            mock.isRewrite && rewrite != null -> MockRulePreview.rewriteLines(rewrite).forEach { (title, value) -> CodeBlock(title, AnnotatedString(value)) }
            mock.isStream && stream != null -> {
                stream.steps.forEach { step ->
                    val title = MockRulePreview.stepTitle(step)
                    // remember inside forEach is tracked by call position, which is why each step
                    // is also part of the key.
                    val body = remember(step, highlighter) { MockListUtils.buildBodyPreview(step.data, highlighter) }
                    CodeBlock(title, body)
                }
                stream.replies.forEach { reply ->
                    val title = MockRulePreview.replyTitle(reply)
                    val body = remember(reply, highlighter) { MockListUtils.buildBodyPreview(reply.data, highlighter) }
                    CodeBlock(title, body)
                }
                // The empty body makes CodeBlock draw only the end-line title.
                CodeBlock(MockRulePreview.endLine(mock, stream), AnnotatedString(""))
            }
            else -> MockRulePreview.responses(mock).forEach { response ->
                val body = remember(response, highlighter) { MockListUtils.buildHeadersPreview(response, highlighter) }
                // For example, a response titled "Default" with code 200 gets the header "Default
                // · 200".
                CodeBlock("${response.title} · ${response.code}", body)
            }
        }
    }
}

/**
 * The body is drawn only when it is not blank. heightIn caps it at BodyMaxHeight before the scroll
 * is applied, so longer content scrolls inside that box. Padding comes after the scroll, so it
 * moves with the text.
 */
@Composable
private fun CodeBlock(title: String, value: AnnotatedString) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = ConductorChromeTokens.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        if (value.isNotBlank()) {
            Text(
                value,
                modifier = Modifier.fillMaxWidth().heightIn(max = BodyMaxHeight).background(ConductorChromeTokens.bg2).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 8.dp),
                color = ConductorChromeTokens.text,
                fontSize = 11.5.sp,
                fontFamily = AppFonts.mono,
                lineHeight = 17.sp,
            )
        }
    }
}
