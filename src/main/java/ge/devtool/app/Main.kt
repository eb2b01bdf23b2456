/*
 * Starts the desktop Compose app on one workspace folder and lays out its single window: a top
 * bar, a fixed-width library column, and a main area. ConductorApp supplies the mock repository
 * and a name-opening callback to everything below it through composition locals. Navigation goes
 * through state.open with a key, and MainView chooses what to draw from that key's shape.
 * mockRepository reads the mock rules once at startup and wraps them in state flows.
 */
package ge.devtool.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.ui.conductor.BrowserPane
import app.ui.conductor.BrowserState
import app.ui.conductor.ChainKeys
import app.ui.conductor.ChainMode
import app.ui.conductor.ChainPanel
import app.ui.conductor.DetailsPanel
import app.ui.conductor.LocalPanelCallback
import app.ui.conductor.MockLocals
import app.ui.conductor.MockRepository
import app.ui.conductor.ScenarioScreen
import app.ui.conductor.Workspace
import app.ui.conductor.libraryPanel
import ge.devtool.app.phone.Phone
import ge.devtool.app.ui.chrome.ChromeButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import kotlin.system.exitProcess

/** Opens the conductor on the workspace folder named by the first argument. */
fun main(args: Array<String>) {
    // With no argument, the folder path is resolved against the working directory.
    val root = File(args.firstOrNull() ?: "sample-workspace")
    if (!root.isDirectory) {
        System.err.println("No workspace folder at ${root.absolutePath}")
        // Exits with status 2 before any window opens, so the app never runs without a workspace.
        exitProcess(2)
    }
    // State is built outside composition, so the whole process shares a single instance.
    val state = BrowserState.open(root, Phone(commandMillis = 150))
    // The rules are read once here; edits to mocks.rules made while the app runs are not reloaded
    // by this call.
    val mocks = mockRepository(state.workspace)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Conductor — ${root.name}",
            state = rememberWindowState(size = DpSize(1440.dp, 900.dp)),
        ) {
            ConductorApp(state, mocks)
        }
    }
}

/** The workspace's mock rules and groups; the groups its `active` lines name are on everywhere. */
fun mockRepository(workspace: Workspace): MockRepository {
    val loaded = workspace.loadMocks()
    // Each list gets its own MutableStateFlow, so rules, groups and active ids can each change and
    // be observed on their own.
    return MockRepository(MutableStateFlow(loaded.rules), MutableStateFlow(loaded.groups), MutableStateFlow(loaded.active))
}

/** The whole window: the library on the left, and Home or what is open beside it. */
@Composable
fun ConductorApp(state: BrowserState, mocks: MockRepository) {
    // A bare name is resolved through keyOf before opening, and this same callback serves as
    // LocalPanelCallback and as the views' openName.
    val openName: (String) -> Unit = { name -> state.open(keyOf(state, name)) }
    CompositionLocalProvider(
        MockLocals.getLocalMocks() provides mocks,
        LocalPanelCallback provides openName,
    ) {
        Column(Modifier.fillMaxSize().background(ConductorChromeTokens.bg0)) {
            TopBar(state)
            HDivider()
            Row(Modifier.fillMaxSize()) {
                InsetCard(Modifier.width(280.dp).fillMaxHeight()) {
                    // The three callbacks open a key as given, a unit name under ChainKeys.UNIT,
                    // and a chain name under ChainKeys.CHAIN.
                    libraryPanel(
                        state,
                        state.opened.orEmpty(),
                        emptySet(),
                        { state.open(it) },
                        { state.open(ChainKeys.UNIT + it) },
                        { state.open(ChainKeys.CHAIN + it) },
                    )
                }
                // weight(1f) lets the main view take all the width left beside the 280 dp library.
                Box(Modifier.weight(1f).fillMaxHeight()) { MainView(state, openName) }
            }
        }
    }
}

/** The key [name] opens: a unit, else a scenario, else a chain. */
private fun keyOf(state: BrowserState, name: String): String = when {
    // Units are checked first, so a unit hides a scenario or chain of the same name. A name that
    // matches nothing still becomes a chain key.
    state.watcher(name) != null -> ChainKeys.UNIT + name
    state.findScenario(name) != null -> name
    else -> ChainKeys.CHAIN + name
}

@Composable
private fun TopBar(state: BrowserState) {
    Row(
        Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Conductor", color = ConductorChromeTokens.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Opening null returns to Home, and the button is filled while Home is showing.
        ChromeButton("Home", { state.open(null) }, Modifier.uiId("nav.home"), filled = state.opened == null)
        // The weighted path takes the free space, which pushes the running label to the right end.
        Text(state.workspace.root.absolutePath, Modifier.weight(1f), color = ConductorChromeTokens.textFaint, fontSize = 11.sp, maxLines = 1)
        state.running?.let { Text("running $it", color = ConductorChromeTokens.warn, fontSize = 12.sp, fontFamily = AppFonts.mono) }
    }
}

@Composable
private fun MainView(state: BrowserState, openName: (String) -> Unit) {
    // The checks run in order: null means Home, then a chain key, then a unit or inline key, and
    // any other key is treated as a scenario name.
    val opened = state.opened
    when {
        opened == null -> Home(state, openName)
        ChainKeys.isChainKey(opened) -> {
            // The bare chain name is what pinning and the panel use.
            val name = opened.removePrefix(ChainKeys.CHAIN)
            ChainPanel(
                controller = state,
                chainName = name,
                onRunChain = { state.open(ChainKeys.CHAIN + it) },
                onAddScenario = { state.open(it) },
                onAddAction = openName,
                onInsert = { state.open(it) },
                onDrop = { state.addInlineUnit(ChainKeys.CHAIN + it) },
                pinned = state.isPinned(name),
                onTogglePin = { state.togglePin(name) },
            )
        }
        // In the scenario view, a renamed key that is a chain key is opened directly; any other
        // key goes to state.callbacks.nameChanged.
        ChainKeys.watcherKey(opened) != null || ChainKeys.isInlineKey(opened) -> UnitView(state, opened)
        else -> ScenarioScreen(
            controller = state,
            name = opened,
            onInvalid = openName,
            onNameChanged = { scenario, key -> if (ChainKeys.isChainKey(key)) state.open(key) else state.callbacks.nameChanged(scenario, key) },
            onScenarioSelected = { scenario, _ -> state.addInlineUnit(scenario) },
            pinned = state.isPinned(opened),
            onTogglePin = { state.togglePin(opened) },
        )
    }
}

/** Home: the pinned chains and scenarios, each with its header, run chip and watchers. */
@Composable
private fun Home(state: BrowserState, openName: (String) -> Unit) {
    // Each pin is looked up as a chain first, then as a scenario, and a pin that matches neither
    // draws nothing.
    InsetCard(Modifier.fillMaxSize().uiId("home")) {
        Text("Home", Modifier.padding(16.dp), color = ConductorChromeTokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        HDivider()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (state.pins.isEmpty()) {
                Text(
                    "Nothing pinned yet: pin a chain or scenario with the pin button in its header.",
                    Modifier.padding(24.dp),
                    color = ConductorChromeTokens.textMuted,
                    fontSize = 13.sp,
                )
            }
            state.pins.forEach { name ->
                val chain = state.findChain(name)
                val scenario = state.findScenario(name)
                when {
                    chain != null -> BrowserPane(state, chain, true, { state.togglePin(name) }, openName)
                    scenario != null -> DetailsPanel.Content(state, scenario, true, { state.togglePin(name) }, openName)
                }
            }
        }
    }
}

/** A unit or inline unit: its script, a Run button and its last run's result. */
@Composable
private fun UnitView(state: BrowserState, key: String) {
    // A unit key reads its script from state; any other key searches the inline units of every
    // chain entry and then every flow, and takes the first match.
    val unit = ChainKeys.watcherKey(key)
    val text = if (unit != null) state.unitText(unit) else
        (state.chainEntries().map { it.inlineUnits() } + state.flows().map { it.inlineUnits() }).firstNotNullOfOrNull { it[key] }?.text
    val run = state.stepStatus(key)
    InsetCard(Modifier.fillMaxSize().uiId("unit.view")) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text((unit ?: key.removePrefix(ChainKeys.INLINE)), Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // No status is shown while the run is Idle, and Failed is drawn in the fail colour.
            if (run != ChainMode.Idle) Text(run.name.lowercase(), color = if (run == ChainMode.Failed) ConductorChromeTokens.fail else ConductorChromeTokens.textMuted, fontSize = 12.sp)
            ChromeButton("Run", { state.startRun(key) }, filled = true)
        }
        HDivider()
        // When the step found for this key at index 0 carries a note, it is shown as a line in the
        // fail colour above the script.
        val note = state.findStep(key, 0, key)?.note
        if (note != null) Text(note, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = ConductorChromeTokens.fail, fontSize = 12.sp)
        // If no text was found, "(missing)" stands in for the script.
        Text(
            text ?: "(missing)",
            Modifier.fillMaxWidth().padding(16.dp),
            color = ConductorChromeTokens.textDim,
            fontFamily = AppFonts.mono,
            fontSize = 12.sp,
        )
    }
}
