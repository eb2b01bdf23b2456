/*
 * Renders a small badge that opens a dropdown for switching mock groups on and off, plus an entry
 * into a separate panel for picking single rules. MockPicker reads three things from the local
 * mocks holder: the groups, the store's own selection and the mock list. It pairs them with the
 * caller's selected set, which also goes to the rules panel and to the rule count. Every row tap
 * and rule pick goes back through onToggle, so the caller owns the selection. This code only
 * tracks whether the menu and the rules panel are open.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.MockGroup
import ge.devtool.app.ui.chrome.AppDropdownMenu
import ge.devtool.app.ui.chrome.CheckMark
import ge.devtool.app.ui.chrome.ClickableBadge
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId

/**
 * Dropdown for toggling which mock groups are active, with a count badge
 * and an entry that opens the panel for picking individual rules.
 */
@Composable
fun MockPicker(
  selected: Set<String>,
  onToggle: (String) -> Unit,
) {
  val groups by MockLocals.getLocalMocks().current.groups.collectAsState()
  val selectedIds by MockLocals.getLocalMocks().current.selected.collectAsState()
  val mocks by MockLocals.getLocalMocks().current.mocks.collectAsState()
  // Keyed on groups and selected, so the filter reruns only when either changes; the result drives
  // the checkmarks and the group part of the badge number.
  val effectiveSelectedGroups = remember(groups, selected) {
    // Build the set of group IDs present in the current list.
    val groupIdSet = groups.mapTo(HashSet()) { it.id }
    // Only consider selected IDs that correspond to actual groups (ignore stale entries).
    selected.filter { it in groupIdSet }.toSet()
  }
  // Counts the IDs that MockListUtils.selectedMockIds returns for the same selected set against
  // the current mocks; keyed on mocks too, so the count follows edits to the mock list.
  val selectedLiveMockCount = remember(selected, mocks) {
    MockListUtils.selectedMockIds(selected, mocks).size
  }
  // Both flags are local UI state kept across recompositions; nothing outside this composable can
  // open or close the menu or the panel.
  var menuOpen by remember { mutableStateOf(false) }
  var rulesPanelOpen by remember { mutableStateOf(false) }
  // The panel is composed outside the dropdown, so it stays up after the menu closes; its picks go
  // straight to onToggle, and onDone only clears the flag.
  if (rulesPanelOpen) {
    RulesPanel(
      selected = selected,
      onSelect = onToggle,
      onDone = { rulesPanelOpen = false },
    )
  }
  Box {
    // Example: selected is {g1, old, r5}, only g1 is among the groups, and selectedMockIds returns
    // one ID. That gives 1 + 1, so the badge is active and its pill shows 2.
    val hasSelection = effectiveSelectedGroups.isNotEmpty() || selectedLiveMockCount > 0
    ClickableBadge(
      onClick = { menuOpen = true },
      active = hasSelection,
    ) {
      Icon(
        ConductorIcons.groupIcon(),
        tint = ConductorChromeTokens.text,
        size = 12.dp,
        contentDescription = "Mock groups",
      )
      if (hasSelection) {
        Spacer(Modifier.width(2.dp))
        Box(
          Modifier
            .height(15.dp)
            .widthIn(min = 15.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(ConductorChromeTokens.indigo)
            .padding(horizontal = 4.dp),
          contentAlignment = Alignment.Center,
        ) {
          // Selected groups that are still present plus picked rules; stale IDs are not counted.
          Text(
            "${effectiveSelectedGroups.size + selectedLiveMockCount}",
            color = Color.White,
            style = tightTextStyle(9.sp, FontWeight.Bold),
          )
        }
      }
    }
    AppDropdownMenu(
      expanded = menuOpen,
      onDismissRequest = { menuOpen = false },
      modifier = Modifier.uiId("scenario.mockGroups").widthIn(min = 260.dp),
    ) {
      // Header row
      Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
          "Active mock groups",
          color = ConductorChromeTokens.textMuted,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
        )
      }
      HorizontalDivider(color = ConductorChromeTokens.border)

      // With no groups the rows are replaced by a hint, but the pick-rules entry and the footer
      // below still render.
      if (groups.isEmpty()) {
        Column(
          Modifier.fillMaxWidth().padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text("No mock groups yet", color = ConductorChromeTokens.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          Text(
            "Create one on the Network panel → Groups tab,\nthen come back to attach it here.",
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
          )
        }
      } else {
        groups.forEach { g ->
          val on = g.id in effectiveSelectedGroups
          // If the store's selection is null, no row is tagged; otherwise any group whose ID is
          // missing from it gets the local tag, whether or not it is checked here.
          val isLocal = selectedIds?.let { g.id !in it } ?: false
          MockGroupRow(
            group = g,
            checked = on,
            isLocalGroup = isLocal,
            onClick = { onToggle(g.id) },
          )
        }
      }
      HorizontalDivider(color = ConductorChromeTokens.border)
      // The menu flag is cleared in the same click that opens the panel, so the dropdown is gone
      // while the rules panel is up.
      SelectionHeader(count = selectedLiveMockCount, onClick = {
        menuOpen = false
        rulesPanelOpen = true
      })
      HorizontalDivider(color = ConductorChromeTokens.border)
      Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
          "Rules in no group keep answering, unless a scenario picks them.",
          color = ConductorChromeTokens.textMuted,
          fontSize = 10.5.sp,
        )
      }
    }
  }
}

@Composable
private fun SelectionHeader(count: Int, onClick: () -> Unit) {
  // The weighted label takes the spare width so the count stays at the right edge; a count of 0
  // reads "none", and 3 reads "3 picked".
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      "Pick rules…",
      Modifier.weight(1f),
      color = ConductorChromeTokens.text,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      maxLines = 1,
    )
    Text(
      if (count == 0) {
        "none"
      } else {
        "$count picked"
      },
      color = ConductorChromeTokens.textMuted,
      fontSize = 11.sp,
      maxLines = 1,
    )
  }
}

@Composable
private fun MockGroupRow(
  group: MockGroup,
  checked: Boolean,
  isLocalGroup: Boolean,
  onClick: () -> Unit,
) {
  // A group with isEnabled false stays clickable, but its name and count are drawn at 55% opacity
  // and it gets the muted tag.
  val isDisabled = !group.isEnabled
  val labelAlpha = if (isDisabled) 0.55f else 1f
  // Each row collects the mock list itself, so its live rule count updates when mocks change
  // without the caller passing the list in.
  val mocks by MockLocals.getLocalMocks().current.mocks.collectAsState()
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 10.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CheckMark(on = checked)
    Text(
      group.name,
      Modifier.weight(1f),
      color = ConductorChromeTokens.text.copy(alpha = labelAlpha),
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    if (isLocalGroup) {
      SectionLabel("local")
    }
    if (isDisabled) {
      SectionLabel("muted")
    }
    Text(
      "${group.liveRuleCount(mocks)}",
      color = ConductorChromeTokens.textMuted.copy(alpha = labelAlpha),
      fontSize = 11.sp,
    )
  }
}

@Composable
private fun SectionLabel(label: String) {
  // A small rounded tag on the bg4 background, used for the local and muted markers.
  Box(
    Modifier
      .clip(RoundedCornerShape(3.dp))
      .background(ConductorChromeTokens.bg4)
      .padding(horizontal = 5.dp, vertical = 1.dp),
  ) {
    Text(label, color = ConductorChromeTokens.textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
  }
}
