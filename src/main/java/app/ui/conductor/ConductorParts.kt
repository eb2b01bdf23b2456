package app.ui.conductor

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.filterField
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Short names for the browser's watch actions and the step card state.
 */
typealias WatchActions = BrowserState.WatchActions
typealias StepState = StepCardState

/** How a mock rule row shows: picked, picked only through a local group, open in the detail pane. */
class MockItemState(val picked: Boolean, val local: Boolean, val highlighted: Boolean)

/** A small text button, dimmed while not [on]; it stays clickable, so a toggle can be pressed back. */
@Composable
fun TextActionButton(on: Boolean, text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(5.dp)).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (on) ConductorChromeTokens.indigo else ConductorChromeTokens.textFaint,
        style = tightTextStyle(12.sp, FontWeight.Medium),
    )
}

/** A button wide enough for a sentence; [accent] tints it as a setting that is on. */
@Composable
fun WideButton(text: String, accent: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(6.dp)
    Text(
        text,
        modifier = modifier.clip(shape)
            .background(if (accent) ConductorChromeTokens.accentBg else ConductorChromeTokens.bg2)
            .border(1.dp, if (accent) ConductorChromeTokens.accentBorder else ConductorChromeTokens.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (accent) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.text,
        style = tightTextStyle(11.sp, FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The run chip's actions: Run, or Stop while [enabled] says a run is going on; Run needs [expanded]
 * steps. Confirming and dismissing results go through the header's own buttons.
 */
@Composable
fun StepActions(
    enabled: Boolean,
    expanded: Boolean,
    onStart: () -> Unit,
    onStop: (() -> Unit)?,
    onPause: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onConfirm: (() -> Unit)?,
    onClick: () -> Unit,
) {
    // The first handler given wins: with onCancel present, Stop calls it and onStop and onPause
    // are not used.
    val stop = onCancel ?: onStop ?: onPause
    // The whole chip takes onClick; the inner Run and Stop buttons consume their own clicks first.
    Row(
        Modifier.height(28.dp).clip(ConductorChromeTokens.ButtonShape).background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, ConductorChromeTokens.ButtonShape)
            .clickable(onClick = onClick).padding(start = 4.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled with no stop handler at all falls through to the Run button.
        if (enabled && stop != null) {
            TextActionButton(true, "Stop", stop)
            Text("running…", color = ConductorChromeTokens.warn, style = tightTextStyle(12.sp, fontFamily = AppFonts.mono))
        } else {
            // Run stays drawn without [expanded] but dimmed, and its clickable is disabled, so it
            // does nothing.
            Row(
                Modifier.clip(RoundedCornerShape(5.dp)).background(if (expanded) ConductorChromeTokens.indigo else ConductorChromeTokens.bg3)
                    .clickable(enabled = expanded, role = Role.Button, onClick = onStart).padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(ConductorIcons.play, size = 9.dp, tint = if (expanded) Color.White else ConductorChromeTokens.textFaint)
                Text("Run", color = if (expanded) Color.White else ConductorChromeTokens.textFaint, style = tightTextStyle(12.sp, FontWeight.SemiBold))
            }
        }
    }
}

/** The run chip while a notice blocks it: retry, and continue unless the notice is completed. */
@Composable
fun StepActions(onRetry: () -> Unit, showContinue: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        TextActionButton(true, "Retry", onRetry)
        if (showContinue) TextActionButton(true, "Continue", onRetry)
    }
}

/** A run card's notice, which opens what it is about. */
@Composable
fun StepDetails(info: ContextMenuState, onOpen: () -> Unit) {
    Text(
        info.text(),
        modifier = Modifier.clickable(onClick = onOpen).padding(horizontal = 6.dp),
        color = if (info.isBlocking()) ConductorChromeTokens.warn else ConductorChromeTokens.textMuted,
        style = tightTextStyle(11.sp),
        maxLines = 1,
    )
}

/** A report a run left, which opens it. */
@Composable
fun StepItemRow(item: FileOperation, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.clickable(onClick = onOpen).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(ConductorIcons.info, size = 10.dp, tint = ConductorChromeTokens.textMuted)
        Text(item.label, color = ConductorChromeTokens.textMuted, style = tightTextStyle(11.sp), maxLines = 1)
    }
}

/** A modal panel of [width] and at most [height], with an optional [title] bar. */
@Composable
fun ConductorDialog(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    title: String? = null,
    dismissOnOutside: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth is off so that [width] applies instead of the platform's dialog
    // width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = dismissOnOutside, usePlatformDefaultWidth = false)) {
        Column(
            modifier.panelSize(width, height).clip(ConductorChromeTokens.PanelShape).background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, ConductorChromeTokens.PanelShape),
        ) {
            if (title != null) {
                Text(title, Modifier.fillMaxWidth().padding(14.dp), color = ConductorChromeTokens.text, fontWeight = FontWeight.SemiBold)
                HDivider()
            }
            content()
        }
    }
}

/**
 * The width is fixed, but the height is only a ceiling, so a short panel shrinks to its content.
 */
private fun Modifier.panelSize(width: Dp, height: Dp): Modifier = this.width(width).heightIn(max = height)

/** A pick menu over the screen, titled [title]: filter the names, pick one, or dismiss. */
@Composable
fun SearchField(title: String, onDismiss: () -> Unit, menu: PickerMenu) {
    // The query lives only while the dialog is in composition, so each opening starts unfiltered.
    var query by remember { mutableStateOf("") }
    // A blank or all-space query matches every option, since every string contains "". Matching is
    // case-insensitive.
    val shown = menu.options.filter { it.contains(query.trim(), ignoreCase = true) }
    ConductorDialog(420.dp, 420.dp, Modifier.uiId("pick.menu"), onDismiss, title) {
        filterField(query, { query = it }, "Filter", Modifier.fillMaxWidth().padding(10.dp))
        // The list takes the room between the filter and the Cancel row and scrolls inside it.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            if (shown.isEmpty()) Text("Nothing matches", Modifier.padding(14.dp), color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
            shown.forEach { name ->
                Text(
                    name,
                    modifier = Modifier.fillMaxWidth().clickable {
                        // onPick runs first, then onChoose with the name, then the menu closes.
                        menu.onPick()
                        menu.onChoose(name)
                        onDismiss()
                    }.padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (menu.isKnown(name)) ConductorChromeTokens.text else ConductorChromeTokens.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
        HDivider()
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            GhostActionButton("Cancel", onClick = onDismiss)
        }
    }
}

/**
 * Chips for the [entries] that are [completions], shared with others (units other scenarios use,
 * scenarios other chains use); a click on one known to [pluginIds] hands its name on.
 */
@Composable
fun ListSection(entries: List<String>, pluginIds: List<String>, completions: List<String>, onDispatch: (List<String>) -> Unit) {
    // Keeps entries' order and duplicates, and ignores any completion that is not among the
    // entries.
    val shared = entries.filter { it in completions }
    // With nothing shared, nothing is drawn, not even an empty row.
    if (shared.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        shared.forEach { name ->
            val known = name in pluginIds
            Text(
                "$name · shared",
                modifier = Modifier.clip(ConductorChromeTokens.chipShape).background(ConductorChromeTokens.PillBg.neutral)
                    .clickable(enabled = known) { onDispatch(listOf(name)) }.padding(horizontal = 8.dp, vertical = 2.dp),
                color = if (known) ConductorChromeTokens.textDim else ConductorChromeTokens.textFaint,
                style = tightTextStyle(11.sp, fontFamily = AppFonts.mono),
            )
        }
    }
}

/**
 * Shares the function's name; Section only passes its arguments through to it.
 */
object ListSection {
    @Composable
    fun Section(entries: List<String>, ids: List<String>, shared: List<String>, onDispatch: (List<String>) -> Unit) =
        ListSection(entries, ids, shared, onDispatch)
}

/** [anchor] with a right-click menu of [menu]'s entries; [anchor] gets a call that opens the menu too. */
@Composable
fun WatcherCard(menu: () -> List<MenuEntry>, anchor: @Composable (openMenu: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Each entry is cast to ActionItem, the only MenuEntry subclass. menu() is called again each
    // time either menu opens.
    ContextMenuArea(items = { menu().map { e -> (e as MenuEntry.ActionItem).let { ContextMenuItem(it.label, it.onClick) } } }) {
        // openMenu shows the dialog version of the menu below, not the right-click menu.
        Box { anchor { open = true } }
    }
    if (open) {
        ConductorDialog(240.dp, 160.dp, Modifier, { open = false }) {
            menu().forEach { e ->
                val item = e as MenuEntry.ActionItem
                Row(
                    Modifier.fillMaxWidth().clickable { open = false; item.onClick() }.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(item.icon, size = 12.dp, tint = if (item.danger) ConductorChromeTokens.fail else ConductorChromeTokens.text)
                    Text(item.label, color = if (item.danger) ConductorChromeTokens.fail else ConductorChromeTokens.text, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * A composable lambda held by a Java class, typed as the composable function it is. A plain cast
 * would check the lambda's arity, which for a held lambda of one or more parameters fails.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composableOf(lambda: Any): T = lambda as T
