package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * These are other names for the same types, so StepEdit and StepRunSettings are both MockEdit, and
 * a change to one type changes every alias of it.
 */
typealias ScenarioController = BrowserState
typealias ScenarioBrowser = BrowserState
typealias ScenarioState = ChainFlow
typealias FlowChain = ChainEntry
typealias InlineUnit = InlineUnitData
typealias FlowWatcher = WatcherEntry
typealias StepDragState = DragState
typealias StepEdit = MockEdit
typealias StepRunSettings = MockEdit
typealias StepStatus = ChainMode
typealias SidebarToggleState = ToggleState
typealias StepLookups = PipelineResolver
typealias Watcher = WatcherPill
typealias StepUiState = StepCardStyle

/** Where a scenario, a chain or one of their steps stands in a run. */
enum class ChainMode { Idle, Passed, Failed, Skipped, Running }

/** A step's result as the details panel counts it. */
enum class RunStatus { RUNNING, DONE, FAILED, SKIPPED }

/** When a step runs, judged by the steps before it. */
enum class Status { ALWAYS, PREV_PASSED, PREV_FAILED, ANY_FAILED, ALL_PASSED }

/** What a failed step does to the rest of its run. */
enum class FailureAction { CONTINUE, STOP }

/** The colours of a status badge. */
enum class BadgeStyle { Neutral, Success, Danger, Muted, Info }

/** What an icon action does, by colour. */
object ActionTint {
    /**
     * Getters rather than stored values, because the tokens can only be read during composition;
     * each read returns the token's current colour.
     */
    val Run: Color @Composable get() = ConductorChromeTokens.pass
    val Remove: Color @Composable get() = ConductorChromeTokens.textMuted
    val Danger: Color @Composable get() = ConductorChromeTokens.fail
}

/**
 * A step's run settings. [flag] true makes a launch step clear the app's state; [active] false
 * turns the step off, so runs skip it.
 */
data class MockEdit(
    val runWhen: Status = Status.ALWAYS,
    val onFail: FailureAction = FailureAction.STOP,
    val retries: Int = 0,
    val retryDelay: Long = 0,
    val flag: Boolean? = null,
    val active: Boolean = true,
) {
    /** A launch step can be restarted unless it is switched off. */
    val canRestart: Boolean get() = active
}

/**
 * The forms of a step key: `chain::NAME` is a nested chain, `unit::NAME` a unit, `inline::NAME`
 * a unit written into the chain or scenario itself; any other key names a scenario in a chain, or
 * a unit in a scenario.
 */
object ChainKeys {
    const val CHAIN = "chain::"
    const val UNIT = "unit::"
    const val INLINE = "inline::"

    fun isChainKey(key: String): Boolean = key.startsWith(CHAIN)
    /**
     * isChain and isChainName test the same `chain::` prefix as isChainKey.
     */
    fun isChain(key: String): Boolean = isChainKey(key)
    fun isChainName(key: String): Boolean = isChainKey(key)
    fun isInlineKey(key: String): Boolean = key.startsWith(INLINE)
    fun isInline(key: String): Boolean = isInlineKey(key)
    /**
     * Tests the `inline::` prefix, as isInlineKey does; `unit::` keys are read through watcherKey.
     */
    fun isUnit(key: String): Boolean = isInlineKey(key)

    /** The unit a `unit::` key names, or null for any other key. */
    fun watcherKey(key: String): String? = if (key.startsWith(UNIT)) key.removePrefix(UNIT) else null
    /**
     * These three return the same value as watcherKey: "unit::login" gives "login", and any key
     * without the `unit::` prefix gives null.
     */
    fun variableName(key: String): String? = watcherKey(key)
    fun keyOf(key: String): String? = watcherKey(key)
    fun displayName(key: String): String? = watcherKey(key)

    /** Unit and inline keys: the steps of a chain that are not scenarios or chains. */
    fun isSpecial(key: String): Boolean = key.startsWith(UNIT) || key.startsWith(INLINE)
}

/** A unit written into a chain or scenario under an `inline::` key. */
class InlineUnitData(val key: String, val text: String) {
    fun value(): String = text
    /**
     * Strips the prefix, so "inline::setup" gives "setup" and inlineLabel gives "inline · setup";
     * a key without the prefix comes back unchanged.
     */
    fun title(): String = key.removePrefix(ChainKeys.INLINE)
    fun label(): String = title()
    fun inlineLabel(): String = "inline · " + title()
}

/**
 * A unit of the workspace: a flow script, kept under units/ in [folder] (null at the top), that
 * steps and watchers refer to by [ref] (see [Workspace.withRefs]).
 */
class WatcherEntry(val name: String, val text: String, val folder: String?, val ref: String = name) {
    /**
     * id and key are both ref, which defaults to name when no ref is given.
     */
    val id: String get() = ref
    val key: String get() = ref
    val label: String get() = name

    /** The script itself, which a watcher's eligibility is read from. */
    val trigger: String get() = text

    fun key(): String = ref
    fun name(): String = name
    fun label(): String = name
    fun title(): String = name
    fun unitLabel(): String = name
    fun namespace(): String? = folder

    /** The first line of the script, shown under the unit's name. */
    fun detail(): String? = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
}

/** A folder of units; nested folders are its dependencies. */
class ProjectDependency(val id: String, val label: String, val parent: String?)

/** A group of chains, and of scenarios, shown as one folder in the library. */
class ChainGroup(private val id: String, private val label: String) {
    fun id(): String = id
    fun key(): String = id
    fun label(): String = label
    fun name(): String = label
    fun namespace(): String = id
}

/** A folder in the scenarios tab. */
class FlowNode(val id: String, val label: String) {
    /**
     * name returns id, not label.
     */
    val name: String get() = id
}

/**
 * A scenario: an ordered list of unit steps (unit names, `inline::` units or `chain::` chains) with
 * each step's run settings, its watchers and its mock picks.
 */
class ChainFlow(
    val name: String,
    val steps: List<String>,
    val edits: List<MockEdit>,
    val watchers: List<RunLimitOptions>,
    val preMocks: Set<String>,
    val inline: Map<String, InlineUnitData>,
    val group: String?,
    val file: String,
    private val browser: BrowserState?,
) {
    val key: String get() = name
    val units: List<String> get() = steps
    val stepNames: List<String> get() = steps
    val flows: List<String> get() = steps
    val label: String get() = name

    fun id(): String = name
    fun name(): String = name
    fun title(): String = name
    fun scenarioLabel(): String = name
    fun steps(): List<String> = steps
    fun units(): List<String> = steps
    fun path(): String = file
    fun groupId(): String? = group
    fun namespace(): String? = group
    fun inlineUnits(): Map<String, InlineUnitData> = inline
    /**
     * edits may be shorter than steps; an index past its end gets the default settings (ALWAYS,
     * STOP, no retries). key is not used.
     */
    fun stepEdit(index: Int, key: String): MockEdit = edits.getOrNull(index) ?: MockEdit()
    fun deleteScope(): List<RunLimitOptions> = watchers

    /** The units this scenario's steps use, for the unit chips of its details. */
    fun selectedItems(): List<String> = steps.filter { !ChainKeys.isChainKey(it) && !ChainKeys.isInlineKey(it) }.distinct()

    /** The units the steps name that [catalog] holds. */
    fun resolve(catalog: List<WatcherEntry>): List<WatcherEntry> = selectedItems().mapNotNull { n -> catalog.firstOrNull { it.ref == n } }

    /** The chains that `chain::` steps name, by key. */
    fun chains(): Map<String, ChainEntry> =
        steps.filter { ChainKeys.isChainKey(it) }.mapNotNull { k -> browser?.chain(k.removePrefix(ChainKeys.CHAIN))?.let { k to it } }.toMap()
}

/**
 * A chain: an ordered list of scenarios, `unit::` units, `inline::` units and `chain::` chains,
 * with each step's run settings, its watchers and its mock picks.
 */
class ChainEntry(
    private val name: String,
    private val steps: List<String>,
    val edits: List<MockEdit>,
    val watchers: List<RunLimitOptions>,
    private val mocks: Set<String>,
    private val inline: Map<String, InlineUnitData>,
    private val group: String,
    private val file: String,
) {
    val key: String get() = name
    val stepNames: List<String> get() = steps
    val units: Map<String, InlineUnitData> get() = inline

    fun id(): String = name
    fun name(): String = name
    fun title(): String = name
    fun label(): String = name
    fun chainLabel(): String = name
    /**
     * Counts every step, units and nested chains included, not only scenarios.
     */
    fun detail(): String = "${steps.size} steps"
    fun absPath(): String = file
    fun groupId(): String = group
    fun steps(): List<String> = steps
    fun slots(): List<String> = steps
    fun mocks(): Set<String> = mocks
    fun inlineUnits(): Map<String, InlineUnitData> = inline
    /**
     * Same fallback as ChainFlow.stepEdit: missing indexes give MockEdit(), and key is not used.
     */
    fun editFor(index: Int, key: String): MockEdit = edits.getOrNull(index) ?: MockEdit()
    fun editAt(index: Int, key: String): MockEdit = editFor(index, key)

    /** The scenario steps, by name. */
    fun scenarios(): List<String> = steps.filter { !ChainKeys.isSpecial(it) && !ChainKeys.isChainKey(it) }

    /** The scenario steps again, as the home pane lists them. */
    fun plugins(): List<String> = scenarios()

    /** Scenarios a chain defines for itself; chains here use the workspace's scenarios only. */
    fun localScenarios(): Map<String, ChainFlow> = emptyMap()
}

/** Whose watchers a panel shows: a scenario ([WatcherKind.FLOW]) or a chain ([WatcherKind.GROUP]). */
class UnitInfo(private val kind: WatcherKind, private val targetId: String, val owner: String) {
    enum class WatcherKind { FLOW, GROUP }

    fun kind(): WatcherKind = kind
    fun targetId(): String = targetId
    fun getTags(): WatcherPanel.WatcherKind =
        if (kind == WatcherKind.FLOW) WatcherPanel.WatcherKind.Scenario else WatcherPanel.WatcherKind.Chain

    companion object {
        /** The watchers of scenario [name]. */
        fun of(name: String): UnitInfo = UnitInfo(WatcherKind.FLOW, name, name)

        /** The watchers of the chain whose file is [path]: its group is the folder it sits in. */
        fun fromPath(path: String): UnitInfo {
            val file = java.io.File(path)
            // "chains/smoke/login.yaml" gives group "smoke" and owner "login"; a file directly
            // under "chains", or one with no parent folder, falls into BrowserState.ROOT.
            val group = file.parentFile?.name?.takeIf { it != "chains" } ?: BrowserState.ROOT
            return UnitInfo(WatcherKind.GROUP, group, file.nameWithoutExtension)
        }
    }
}

/** The watcher panel's owner kinds. */
object WatcherPanel {
    enum class WatcherKind { Scenario, Chain }
}

/** A watcher on a scenario or chain: the unit and how many times a run may fire it (0: no limit). */
data class RunLimitOptions(val id: String, val maxRuns: Int = 5) {
    companion object {
        /**
         * The run limits offered for a watcher; 0 is the no-limit choice, listed last, and the
         * default of 5 is among them.
         */
        val options: List<Int> = listOf(1, 3, 5, 10, 0)
    }
}

object Watchers {
    fun ids(runLimits: List<RunLimitOptions>): List<String> = runLimits.map { it.id }
}

/** One unit offered in the add-watcher dialog. */
class WatcherCandidate(
    val id: String,
    val name: String,
    val parent: String,
    val trigger: String,
    val readableTrigger: String,
    val problem: String?,
) {
    val title: String get() = name
    val subtitle: String get() = parent
    val count: String get() = readableTrigger
    val expression: String get() = trigger
    /**
     * Worked out again from trigger on each read; it is 0 for a script that is not in watcher
     * form.
     */
    val ignoredCommands: Int get() = LaunchParser.commandsAfterIf(trigger)
}

/** A step's timing and note in a run, as the rows show it. */
class StepItemMeta(val status: ChainMode, val startMs: Long, val endMs: Long, val note: String?, private val preset: String?) {
    fun mode(): ChainMode = status
    fun presetValue(): String? = preset
}

/** A step's result in the details panel. */
class StepResult(private val status: RunStatus) {
    fun status(): RunStatus = status
}

/** When a scenario's or chain's last run started and ended. */
class RunStats(private val startedAt: Long, private val finishedAt: Long) {
    fun startedAt(): Long = startedAt
    fun finishedAt(): Long = finishedAt
}

/** The chain the last chain run was of, with its start and end. */
class ChainRunInfo(private val path: String, private val startedAt: Long, private val endedAt: Long) {
    fun path(): String = path
    fun startedAt(): Long = startedAt
    fun endedAt(): Long = endedAt
}

/** A report file a failed run left, which its card offers to open. */
class FileOperation(val path: String, val label: String)

/** A blocking notice on a run card, with its state. */
class ContextMenuState(private val text: String, private val status: Status, private val blocking: Boolean) {
    enum class Status { WAITING, COMPLETED }

    fun text(): String = text
    fun status(): Status = status
    fun isBlocking(): Boolean = blocking
}
