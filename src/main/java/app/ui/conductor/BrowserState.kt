package app.ui.conductor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * The conductor's state: the workspace's units, scenarios and chains, the runs and their results,
 * what is open and pinned, and every edit and run the screens ask for. Edits are written back to
 * the workspace's files; runs go through [Runner] on the phone.
 */
@Stable
class BrowserState(val workspace: Workspace, phone: Phone, private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)) {
    private var unitList by mutableStateOf(workspace.loadUnits())
    private var scenarioFiles by mutableStateOf(workspace.loadFlows(workspace.scenariosDir, "scenario"))
    private var chainFiles by mutableStateOf(workspace.loadFlows(workspace.chainsDir, "chain"))
    private var runsState by mutableStateOf<Map<String, RunRecord>>(emptyMap())
    private var revision by mutableStateOf(0)
    private var lastChainRun by mutableStateOf<String?>(null)
    /**
     * Written from the caller's thread and read inside the run's coroutine on Dispatchers.Default,
     * hence volatile.
     */
    @Volatile private var runJob: Job? = null
    /**
     * Plain field, not Compose state: it only steers the next nameChanged and is never shown.
     */
    private var replaceTarget: Pair<String, Int>? = null

    /** The chains pinned to Home, in pin order. */
    var pins by mutableStateOf(workspace.loadPins())
        private set

    /** What the main view shows: a scenario name, `chain::NAME` or `unit::NAME`; null for Home. */
    var opened by mutableStateOf<String?>(null)

    /** The owner a run is going on for, or null when the phone is free. */
    var running by mutableStateOf<String?>(null)
        private set

    /**
     * Built during construction with this; properties declared below it are not yet set at that
     * point.
     */
    val runner = Runner(this, phone)

    // ── The workspace's contents ──

    val entries: List<WatcherEntry> get() = unitList
    val flows: List<WatcherEntry> get() = unitList
    val pipelines: List<ChainFlow> get() = scenarioFiles.map { toFlow(it) }
    val scenarios: List<ChainFlow> get() = pipelines

    fun watchers(): List<WatcherEntry> = unitList
    fun catalog(): List<WatcherEntry> = unitList
    fun watcher(name: String): WatcherEntry? = unitList.firstOrNull { it.ref == name }
    fun findWatcher(name: String): WatcherEntry? = watcher(name)
    fun watcherFor(name: String): WatcherEntry? = watcher(name)

    fun flows(): List<ChainFlow> = pipelines
    fun findScenario(name: String): ChainFlow? = scenarioFiles.firstOrNull { it.name == name }?.let { toFlow(it) }
    fun flow(name: String): ChainFlow? = findScenario(name)
    fun pipeline(name: String): ChainFlow? = findScenario(name)
    fun resolveStep(name: String): ChainFlow? = findScenario(name)

    fun chainEntries(): List<ChainEntry> = chainFiles.map { toChain(it) }
    fun findChain(name: String): ChainEntry? = chainFiles.firstOrNull { it.name == name }?.let { toChain(it) }
    fun chain(name: String): ChainEntry? = findChain(name)
    fun stepSummary(name: String): ChainEntry? = findChain(name)

    /** The chain with this file path, or this name. */
    fun chainAt(path: String): ChainEntry? = chainEntries().firstOrNull { it.absPath() == path || it.name() == path }

    /** A unit's script, by name. */
    fun unitText(name: String): String? = watcher(name)?.text

    /**
     * Built afresh on every call, file path included. pipelines and scenarios rebuild the whole
     * list on each read.
     */
    private fun toFlow(f: Workspace.FlowFile) = ChainFlow(f.name, f.steps, f.edits, f.watchers, f.mocks, f.inline, f.folder,
        workspace.fileOf(workspace.scenariosDir, "scenario", f.name, f.folder).path, this)

    /**
     * A chain with no folder gets ROOT as its group, while its file path is still resolved from
     * the raw folder.
     */
    private fun toChain(f: Workspace.FlowFile) = ChainEntry(f.name, f.steps, f.edits, f.watchers, f.mocks, f.inline, f.folder ?: ROOT,
        workspace.fileOf(workspace.chainsDir, "chain", f.name, f.folder).path)

    // ── Folders: units by folder, scenarios by folder, chains by group ──

    /** The top unit folders; units at the top of units/ sit in [ROOT]. */
    /** Unit [name] as a member of its folder, which is its parent; null at the top of units/. */
    fun dependencyOf(name: String): ProjectDependency? = watcher(name)?.let { u -> u.folder?.let { ProjectDependency(u.name, u.name, it) } }

    fun chainGroups(): List<ProjectDependency> =
        unitList.map { topOf(it.folder) }.distinct().map { ProjectDependency(it, if (it == ROOT) "units" else it, null) }

    /**
     * Only units directly in folder, and for ROOT only those with no folder. watcherCount also
     * counts units in subfolders of a named folder.
     */
    fun entriesOf(folder: String): List<WatcherEntry> = unitList.filter { (it.folder ?: ROOT) == folder }
    fun entriesOfDependency(folder: String): List<WatcherEntry> = entriesOf(folder)
    fun dependenciesOf(folder: String): List<ProjectDependency> =
        subfolders(unitList.mapNotNull { it.folder }, folder).map { ProjectDependency(it, it.substringAfterLast('/'), folder) }
    fun dependenciesOfDependency(folder: String): List<ProjectDependency> = dependenciesOf(folder)
    fun watcherCount(folder: String): Int = unitList.count { inFolder(it.folder, folder) }
    fun groupWatcherCount(folder: String): Int = watcherCount(folder)

    /** The top scenario folders. */
    fun scenarios(): List<FlowNode> = scenarioFiles.map { topOf(it.folder) }.distinct().map { FlowNode(it, if (it == ROOT) "scenarios" else it) }
    fun chainFlows(folder: String): List<ChainFlow> = childFlows(folder)
    fun childFlows(folder: String): List<ChainFlow> = scenarioFiles.filter { (it.folder ?: ROOT) == folder }.map { toFlow(it) }
    fun nodes(folder: String): List<FlowNode> = childNodes(folder)
    fun childNodes(folder: String): List<FlowNode> =
        subfolders(scenarioFiles.mapNotNull { it.folder }, folder).map { FlowNode(it, it.substringAfterLast('/')) }
    fun childCount(folder: String): Int = scenarioFiles.count { inFolder(it.folder, folder) }
    fun flows(folder: String): List<ChainFlow> = scenarioFiles.filter { inFolder(it.folder, folder) }.map { toFlow(it) }

    /** The chain groups. */
    fun groups(): List<ChainGroup> = chainFiles.map { it.folder ?: ROOT }.distinct().map { ChainGroup(it, if (it == ROOT) "chains" else it) }

    /** Whether one of the two chains holds the other, directly or through nested chains. */
    fun sharesChain(a: String, b: String): Boolean = holds(a, b, mutableSetOf()) || holds(b, a, mutableSetOf())

    private fun holds(outer: String, inner: String, seen: MutableSet<String>): Boolean {
        // The seen set ends the walk on a chain already visited. So chains that hold each other (A
        // holds chain B, B holds chain A) stop instead of recursing forever. An unknown chain name
        // also gives false.
        if (!seen.add(outer)) return false
        val steps = chainFiles.firstOrNull { it.name == outer }?.steps ?: return false
        return steps.filter { ChainKeys.isChainKey(it) }.map { it.removePrefix(ChainKeys.CHAIN) }.any { it == inner || holds(it, inner, seen) }
    }

    /**
     * "a/b" gives "a"; no folder gives ROOT.
     */
    private fun topOf(folder: String?): String = folder?.substringBefore('/') ?: ROOT
    /**
     * ROOT matches only items with no folder, not everything. Any other target matches itself and
     * its subfolders: for target "a", "a" and "a/b" match, but "ab" does not, thanks to the
     * trailing slash.
     */
    private fun inFolder(folder: String?, target: String): Boolean =
        if (target == ROOT) folder == null else folder == target || folder?.startsWith("$target/") == true
    /**
     * Direct child folders of parent, including ones that only hold deeper folders. For parent "a"
     * and folders ["a/b/c", "a/d", "a"] this gives ["a/b", "a/d"]; for ROOT, "x/y" gives "x".
     */
    private fun subfolders(folders: List<String>, parent: String): List<String> {
        val prefix = if (parent == ROOT) "" else "$parent/"
        return folders.filter { it.startsWith(prefix) && it.length > prefix.length }
            .map { prefix + it.removePrefix(prefix).substringBefore('/') }.distinct()
    }

    // ── Library lists for the details and home panes ──

    /** Unit names, for the unit chips of scenario details. */
    fun registry(): NameList = NameList(unitList.map { it.ref })

    /** Scenario names, for the scenario chips of home panes. */
    fun pluginCatalog(): NameList = NameList(scenarioFiles.map { it.name })

    /** Units that more than one scenario uses. */
    fun sharedItems(): List<String> = scenarioFiles.flatMap { it.steps.distinct() }.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.toList()

    /** Scenarios that more than one chain uses. */
    fun completions(): List<String> = chainFiles.flatMap { it.steps.distinct() }.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.toList()

    /** A notice that blocks run cards; runs here never wait on one. */
    fun info(): ContextMenuState? = null

    /** A report a run left for [owner]; runs here write none. */
    fun itemFor(owner: String): FileOperation? = null

    // ── Runs ──

    internal fun record(owner: String): RunRecord? = runsState[owner]

    internal fun putRecord(owner: String, record: RunRecord) {
        runsState = runsState + (owner to record)
        revision++
    }

    internal fun setLastChainRun(name: String) {
        lastChainRun = name
    }

    /**
     * stepResults, runState and viewOffset all return revision. Reading any of them makes a screen
     * follow every record change.
     */
    fun stepResults(): Int = revision
    fun runState(): Int = revision
    fun viewOffset(): Int = revision

    /** A scenario's run status. */
    fun stepStatus(name: String): ChainMode = record(name)?.status ?: ChainMode.Idle
    /**
     * Falls back to the unit-keyed record, so a unit run shows under the unit's bare name.
     */
    fun statusOf(name: String): ChainMode = record(name)?.status ?: record(ChainKeys.UNIT + name)?.status ?: ChainMode.Idle
    fun flowStatus(name: String): ChainMode = stepStatus(name)

    /** A chain's run status, by path or name. */
    fun chainMode(path: String): ChainMode = record(ChainKeys.CHAIN + (chainAt(path)?.name() ?: path))?.status ?: ChainMode.Idle
    fun modeOf(name: String): ChainMode = chainMode(name)

    /** Status of step [index] of a chain, by path or name. */
    fun stepStatus(chain: String, index: Int, step: String): ChainMode = chainStep(chain, index)?.status ?: ChainMode.Idle
    fun chainMode(chain: String, index: Int, step: String): ChainMode = stepStatus(chain, index, step)

    /** Status of step [index] of a scenario. */
    fun statusOf(scenario: String, index: Int, step: String): ChainMode = record(scenario)?.steps?.getOrNull(index)?.status ?: ChainMode.Idle

    private fun chainStep(chain: String, index: Int): StepRecord? =
        record(ChainKeys.CHAIN + (chainAt(chain)?.name() ?: chain))?.steps?.getOrNull(index)

    fun itemMeta(scenario: String, index: Int, step: String): StepItemMeta? = record(scenario)?.steps?.getOrNull(index)?.let {
        StepItemMeta(it.status, it.startMs, it.endMs, it.note, unitText(step))
    }

    fun findStep(scenario: String, index: Int, step: String): StepItemMeta? = itemMeta(scenario, index, step)

    fun statsFor(owner: String): RunStats? = record(owner)?.let { RunStats(it.startMs, it.endMs) }

    /**
     * Idle, or a missing record or step, gives null.
     */
    fun stepResult(owner: String, index: Int, step: String): StepResult? = when (record(owner)?.steps?.getOrNull(index)?.status) {
        ChainMode.Running -> StepResult(RunStatus.RUNNING)
        ChainMode.Passed -> StepResult(RunStatus.DONE)
        ChainMode.Failed -> StepResult(RunStatus.FAILED)
        ChainMode.Skipped -> StepResult(RunStatus.SKIPPED)
        else -> null
    }

    /** The last chain run: which chain, and when it started and ended. */
    fun lastChainRunInfo(): ChainRunInfo? = lastChainRun?.let { name ->
        val run = record(ChainKeys.CHAIN + name) ?: return@let null
        // Falls back to the bare name when no chain of that name is loaded.
        ChainRunInfo(findChain(name)?.absPath() ?: name, run.startMs, run.endMs)
    }

    /** The step notes and times of the last chain run, keyed by [ItemIdFormatter]. */
    fun lastChainRunSteps(): ChainStepMeta? = lastChainRun?.let { name ->
        val run = record(ChainKeys.CHAIN + name) ?: return@let null
        val steps = findChain(name)?.steps().orEmpty()
        // When the chain now has fewer steps than the run recorded, the extra ids are built from
        // an empty step name.
        val ids = run.steps.indices.map { ItemIdFormatter.itemId(it, steps.getOrElse(it) { "" }) }
        ChainStepMeta(
            name,
            ids.zip(run.steps).mapNotNull { (id, s) -> s.note?.let { id to it } }.toMap(),
            ids.zip(run.steps).associate { (id, s) -> id to s.startMs },
            ids.zip(run.steps).associate { (id, s) -> id to s.endMs },
        )
    }

    /** The watcher hit lines under step [index] of [owner]'s last run. */
    fun hitLines(owner: String, index: Int): List<ScenarioStep> = record(owner)?.steps?.getOrNull(index)?.hits.orEmpty()

    /** How often each watcher of [owner] fired in its last run. */
    fun watcherHits(owner: String): Map<String, Int> = (record(owner) ?: record(ChainKeys.CHAIN + owner))?.hitCounts.orEmpty()

    /**
     * Starts a run of [owner] (a scenario name, `chain::NAME` or `unit::NAME`) unless one is going on.
     * A run stopped just before waits for that run to end first, so the two never share the phone.
     */
    fun startRun(owner: String) {
        // One run at a time: a call while running is set is dropped, not queued. Running is set
        // before the job exists, so a second call right after is dropped too.
        if (running != null) return
        running = owner
        // The previous job is taken before runJob is replaced. After stopRun it may still be
        // finishing, and the new body joins it before touching the phone.
        val stopped = runJob
        // Started lazily so that runJob is assigned before the body can run. With an eager start
        // the body could reach the finally before the assignment, fail the identity check and
        // leave running set.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            stopped?.join()
            try {
                runner.run(owner)
            } finally {
                // Only the job still held in runJob clears running. A stopped run that ends after
                // a new run has started leaves the new run's owner in place.
                if (runJob === coroutineContext[Job]) running = null
            }
        }
        runJob = job
        job.start()
    }

    /** Stops the run going on; its remaining steps are left as they are. */
    fun stopRun() {
        // Running is cleared at once, without waiting for the job to end. runJob keeps the
        // cancelled job so the next startRun can join it.
        runJob?.cancel()
        running = null
    }

    /** Forgets the results of [owner]'s last run. */
    fun clearRun(owner: String) {
        runsState = runsState - owner
        revision++
    }

    // ── Opening and pinning ──

    fun open(key: String?) {
        opened = key
    }

    fun isPinned(chain: String): Boolean = chain in pins

    fun togglePin(chain: String) {
        // Every toggle writes the pins straight back to the workspace.
        pins = if (chain in pins) pins - chain else pins + chain
        workspace.savePins(pins)
    }

    // ── Edits ──

    /** Changes scenario [name] with [change] and writes its file. */
    internal fun editScenario(name: String, change: (Workspace.FlowFile) -> Workspace.FlowFile) {
        val old = scenarioFiles.firstOrNull { it.name == name } ?: return
        val new = change(old)
        // Replaced by identity, so only the file found above changes. The file is written even
        // when change returns it unchanged.
        scenarioFiles = scenarioFiles.map { if (it === old) new else it }
        workspace.saveFlow(workspace.scenariosDir, "scenario", new)
    }

    /** Changes chain [name] with [change] and writes its file. */
    internal fun editChain(name: String, change: (Workspace.FlowFile) -> Workspace.FlowFile) {
        val old = chainFiles.firstOrNull { it.name == name } ?: return
        val new = change(old)
        chainFiles = chainFiles.map { if (it === old) new else it }
        workspace.saveFlow(workspace.chainsDir, "chain", new)
    }

    /** Keeps the last run's step results with their steps as the steps of [owner] change. */
    private fun editRecord(owner: String, change: (MutableList<StepRecord>) -> Unit) {
        val run = runsState[owner] ?: return
        // A new map is assigned rather than the old one changed, so the state write is seen.
        // Revision is bumped for readers of the run counters.
        runsState = runsState + (owner to run.copy(steps = run.steps.toMutableList().also(change)))
        revision++
    }

    /** Edits the scenario or, for `chain::NAME`, the chain [owner]. */
    internal fun editOwner(owner: String, change: (Workspace.FlowFile) -> Workspace.FlowFile) {
        // The chain prefix is stripped to get the chain's name; any other owner is taken as a
        // scenario name.
        if (ChainKeys.isChainKey(owner)) editChain(owner.removePrefix(ChainKeys.CHAIN), change) else editScenario(owner, change)
    }

    fun addStep(owner: String, key: String, at: Int? = null) = editOwner(owner) { f ->
        val i = (at ?: f.steps.size).coerceIn(0, f.steps.size)
        // This runs inside the change, so the record is touched only when the owner's file exists.
        // A record shorter than i is left alone rather than thrown on.
        editRecord(owner) { if (i <= it.size) it.add(i, StepRecord(ChainMode.Idle)) }
        f.copy(steps = f.steps.toMutableList().apply { add(i, key) }, edits = f.edits.padded(f.steps.size).toMutableList().apply { add(i, MockEdit()) })
    }

    /** Moves a step; a target outside the list leaves it where it is. */
    fun moveStep(owner: String, from: Int, to: Int) = editOwner(owner) { f ->
        if (from !in f.steps.indices || to !in f.steps.indices || from == to) return@editOwner f
        val edits = f.edits.padded(f.steps.size)
        // The record is moved only when both indices fit it as well, since its length can differ
        // from the steps.
        editRecord(owner) { if (from in it.indices && to in it.indices) it.add(to, it.removeAt(from)) }
        f.copy(steps = f.steps.moved(from, to), edits = edits.moved(from, to))
    }

    fun removeStep(owner: String, index: Int) = editOwner(owner) { f ->
        if (index !in f.steps.indices) return@editOwner f
        editRecord(owner) { if (index in it.indices) it.removeAt(index) }
        f.copy(steps = f.steps.filterIndexed { i, _ -> i != index }, edits = f.edits.padded(f.steps.size).filterIndexed { i, _ -> i != index })
    }

    /** Puts [key] in place of step [index]. */
    fun replaceStep(owner: String, index: Int, key: String) = editOwner(owner) { f ->
        if (index !in f.steps.indices) return@editOwner f
        // The replaced step's result goes back to Idle, while the MockEdit at this index is kept.
        editRecord(owner) { if (index in it.indices) it[index] = StepRecord(ChainMode.Idle) }
        f.copy(steps = f.steps.toMutableList().apply { set(index, key) })
    }

    fun setEdit(owner: String, index: Int, edit: MockEdit) = editOwner(owner) { f ->
        if (index !in f.steps.indices) return@editOwner f
        f.copy(edits = f.edits.padded(f.steps.size).toMutableList().apply { set(index, edit) })
    }

    /** Adds an empty inline unit to chain or scenario [owner], as its last step. */
    fun addInlineUnit(owner: String) {
        // Inline keys are unique across every chain and scenario, not just owner. With unit1 and
        // unit2 taken anywhere, the new key ends in unit3.
        val taken = (chainFiles + scenarioFiles).flatMap { it.inline.keys }.toSet()
        val key = generateSequence(1) { it + 1 }.map { ChainKeys.INLINE + "unit$it" }.first { it !in taken }
        // Two edits and two file writes: first the inline entry, then the step that uses it. When
        // owner has no file, both do nothing.
        editOwner(owner) { f -> f.copy(inline = f.inline + (key to InlineUnitData(key, ""))) }
        addStep(owner, key)
    }

    fun toggleMock(owner: String, id: String) = editOwner(owner) { f ->
        f.copy(mocks = if (id in f.mocks) f.mocks - id else f.mocks + id)
    }

    fun addWatcher(owner: String, unit: String): String? {
        // Checked before editing, so an unknown unit is reported and no file is written.
        if (watcher(unit) == null) return "No unit named $unit"
        var error: String? = null
        editOwner(owner) { f ->
            if (f.watchers.any { it.id == unit }) { error = "$unit already watches here"; f } else f.copy(watchers = f.watchers + RunLimitOptions(unit))
        }
        return error
    }

    fun removeWatcher(owner: String, unit: String) = editOwner(owner) { f -> f.copy(watchers = f.watchers.filter { it.id != unit }) }

    fun setMaxRuns(owner: String, unit: String, maxRuns: Int) = editOwner(owner) { f ->
        f.copy(watchers = f.watchers.map { if (it.id == unit) it.copy(maxRuns = maxRuns) else it })
    }

    /**
     * Writes a new unit into [folder] and returns its reference. A unit whose name the new one now
     * shares gets its folder in its reference, written into the scenarios and chains that use it.
     */
    fun createUnit(name: String, folder: String?, text: String): String {
        workspace.saveUnit(name, folder, text)
        val old = unitList
        // withRefs recomputes every reference, so adding a unit whose name clashes can change the
        // references of existing units.
        unitList = Workspace.withRefs(unitList + WatcherEntry(name, text, folder))
        // Old and new units are paired by position, which takes withRefs to keep the list order.
        // Zip stops at the shorter old list, so the appended unit is left out.
        old.zip(unitList).filter { (a, b) -> a.ref != b.ref }.forEach { (a, b) -> renameRef(a.ref, b.ref) }
        // The new unit was appended last, so the last entry carries its reference.
        return unitList.last().ref
    }

    /** Puts unit reference [to] in place of [from] in every scenario's and chain's steps and watchers. */
    private fun renameRef(from: String, to: String) {
        // Scenario steps hold bare unit references, while chain steps hold them with
        // ChainKeys.UNIT in front, so the step prefix is passed in. Watcher ids are bare in both.
        fun change(step: String) = { f: Workspace.FlowFile ->
            f.copy(steps = f.steps.map { if (it == step + from) step + to else it }, watchers = f.watchers.map { if (it.id == from) it.copy(id = to) else it })
        }
        scenarioFiles.filter { from in it.steps || it.watchers.any { w -> w.id == from } }.forEach { editScenario(it.name, change("")) }
        chainFiles.filter { ChainKeys.UNIT + from in it.steps || it.watchers.any { w -> w.id == from } }.forEach { editChain(it.name, change(ChainKeys.UNIT)) }
    }

    /** The owner key of [info]'s watchers: the scenario's name or `chain::NAME`. */
    private fun ownerOf(info: UnitInfo): String =
        if (info.kind() == UnitInfo.WatcherKind.FLOW) info.owner else ChainKeys.CHAIN + info.owner

    // ── What the screens call ──

    val actions = WatchActions()
    private val actionSet = ActionSet()
    val callbacks = Callbacks()
    private val chainActionSet = ChainActions()

    fun actions(): ActionSet = actionSet
    fun callbacks(): Callbacks = callbacks
    fun chainActions(): ChainActions = chainActionSet

    /** The pick dialog's menu: the workspace's scenarios; a pick goes to [onPick]. */
    fun pickerActions(onPick: (String) -> Unit, isKnown: (String) -> Boolean): PickerMenu =
        PickerMenu(scenarioFiles.map { it.name }, {}, onPick, isKnown)

    /** Chain rows and watcher pills. */
    inner class WatchActions {
        fun moveItem(chain: String, from: Int, to: Int) = moveStep(ChainKeys.CHAIN + chain, from, to)

        /** Removes step [index] of the chain. */
        fun removeItem(chain: String, index: Int) = removeStep(ChainKeys.CHAIN + chain, index)

        /** Runs a unit. */
        fun runUnit(unit: String) = startRun(ChainKeys.UNIT + unit)

        /** Runs an inline unit (by its key) or a chain (by name). */
        fun runInlineOrChain(key: String) = startRun(if (ChainKeys.isInlineKey(key)) key else ChainKeys.CHAIN + key)

        /** Runs a scenario. */
        fun runScenario(scenario: String) = startRun(scenario)

        fun updateOptions(chain: String, index: Int, step: String, edit: MockEdit) = setEdit(ChainKeys.CHAIN + chain, index, edit)

        /** Removing a watcher. */
        fun getOnWatch(): (UnitInfo, String) -> Unit = { info, unit -> removeWatcher(ownerOf(info), unit) }

        fun getOnSetMaxRuns(): (UnitInfo, String, Int) -> Unit = { info, unit, runs -> setMaxRuns(ownerOf(info), unit, runs) }

        /** Adding a watcher: null when it was added, else why not. */
        fun getLookup(): (UnitInfo, String) -> String? = { info, unit -> addWatcher(ownerOf(info), unit) }
    }

    /** Scenario steps and cards. */
    inner class ActionSet {
        fun start(): (String) -> Unit = { startRun(it) }
        fun pause(): (String) -> Unit = { stopRun() }
        fun cancel(): (String) -> Unit = { stopRun() }
        fun dismiss(): (String, String) -> Unit = { owner, _ -> clearRun(owner) }
        fun confirm(): (String) -> Unit = { startRun(it) }
        fun open(): () -> Unit = { }
        fun retry(): () -> Unit = { }
        fun selectItem(): (FileOperation, String) -> Unit = { _, _ -> }
        fun clear(): (String) -> Unit = { clearRun(it) }
        fun toggleMock(): (String, String) -> Unit = { owner, id -> this@BrowserState.toggleMock(owner, id) }
        fun changeProvider(): (String, String) -> Unit = { _, _ -> }

        /** A unit chip of scenario details: opens the units it names. */
        fun openUnit(): (String, List<String>) -> Unit = { _, units -> units.firstOrNull()?.let { open(ChainKeys.UNIT + it) } }
        fun moveStep(): (String, Int, Int) -> Unit = { owner, from, to -> this@BrowserState.moveStep(owner, from, to) }
        fun removeStep(): (String, Int) -> Unit = { owner, index -> this@BrowserState.removeStep(owner, index) }

        /** Runs step [index] of the scenario by itself. */
        fun runStep(): (String, Int) -> Unit = { owner, index ->
            findScenario(owner)?.steps?.getOrNull(index)?.let { key ->
                startRun(if (ChainKeys.isChainKey(key) || ChainKeys.isInlineKey(key)) key else ChainKeys.UNIT + key)
            }
        }
        fun applyStepEdit(): (String, Int, String, MockEdit) -> Unit = { owner, index, _, edit -> setEdit(owner, index, edit) }

        /** Runs a unit. */
        fun runUnit(): (String) -> Unit = { startRun(ChainKeys.UNIT + it) }

        /** Writes a new watcher unit: name, kind (unused), folder and script; returns its name. */
        fun createWatcher(): (String, String?, String?, String) -> String = { name, _, folder, text -> createUnit(name, folder, text) }

        /** Attaches a unit as a watcher: null when done, else why not. */
        fun attachWatcher(): (UnitInfo, String) -> String? = { info, unit -> addWatcher(ownerOf(info), unit) }
    }

    /** Home panes, library adds and the pick menu. */
    inner class Callbacks {
        /** Adds [unit] to the scenario, or puts it in place of the step the menu was opened on. */
        fun nameChanged(scenario: String, unit: String) {
            // The target is used up on every pick. One left from another scenario is dropped, and
            // the unit is appended instead.
            val target = replaceTarget
            replaceTarget = null
            if (target != null && target.first == scenario) replaceStep(scenario, target.second, unit) else addStep(scenario, unit)
        }

        /** The step a pick menu was opened on; the next [nameChanged] replaces it. */
        fun stepSelected(scenario: String, index: Int) {
            replaceTarget = scenario to index
        }

        /**
         * Runs are keyed by chain name, so the path is resolved first; an unknown path starts
         * nothing.
         */
        fun onRunChain(): (String) -> Unit = { path -> chainAt(path)?.let { startRun(ChainKeys.CHAIN + it.name()) } }
        fun onPause(): (String) -> Unit = { stopRun() }
        fun onCancel(): (String) -> Unit = { stopRun() }
        /**
         * Unlike onClear, this receives the chain's name, not its path.
         */
        fun onDismiss(): (String, String) -> Unit = { _, name -> clearRun(ChainKeys.CHAIN + name) }
        fun onClear(): (String) -> Unit = { path -> chainAt(path)?.let { clearRun(ChainKeys.CHAIN + it.name()) } }
        fun onToggleMock(): (String, String) -> Unit = { path, id -> chainAt(path)?.let { toggleMock(ChainKeys.CHAIN + it.name(), id) } }
        fun onOpenScenario(): (String, List<String>) -> Unit = { _, names -> names.firstOrNull()?.let { open(it) } }
        fun onFileAction(): (FileOperation, String) -> Unit = { _, _ -> }
        fun loadPreview(): (String) -> Any? = { null }
    }

    /** The chain library's adds. */
    inner class ChainActions {
        fun addScenario(): (String, String) -> Unit = { chain, scenario -> addStep(ChainKeys.CHAIN + chain, scenario) }
        /**
         * Units go into chains with ChainKeys.UNIT in front, the form renameRef looks for.
         */
        fun insertScenario(): (String, String) -> Unit = { chain, unit -> addStep(ChainKeys.CHAIN + chain, ChainKeys.UNIT + unit) }
        /**
         * Nested chains become chain-keyed steps, which holds and sharesChain follow.
         */
        fun addAction(): (String, String) -> Unit = { chain, nested -> addStep(ChainKeys.CHAIN + chain, ChainKeys.CHAIN + nested) }
    }

    companion object {
        /** The folder id of what sits at the top of its directory. */
        const val ROOT = "/"

        fun open(root: File, phone: Phone, scope: CoroutineScope = CoroutineScope(Dispatchers.Default)) = BrowserState(Workspace(root), phone, scope)
    }
}

/** A list of names, as the chips of details and home panes take them. */
class NameList(private val ids: List<String>) {
    fun itemIds(): List<String> = ids
    fun pluginIds(): List<String> = ids
}

/** Notes and times of a chain run's steps, keyed by [ItemIdFormatter]. */
class ChainStepMeta(private val owner: String, private val notes: Map<String, String>, private val starts: Map<String, Long>, private val ends: Map<String, Long>) {
    fun owner(): String = owner
    fun notes(): Map<String, String> = notes
    fun starts(): Map<String, Long> = starts
    fun ends(): Map<String, Long> = ends
}

/**
 * Edits may be shorter than steps. Missing ones are filled with MockEdit() so index-based add, set
 * and filter line up with the steps. A longer list is kept as it is, never cut.
 */
private fun List<MockEdit>.padded(size: Int): List<MockEdit> = this + List((size - this.size).coerceAtLeast(0)) { MockEdit() }

/**
 * Removes first, then inserts at to in the shortened list: [a, b, c] moved 0 to 2 gives [b, c, a].
 */
private fun <T> List<T>.moved(from: Int, to: Int): List<T> = toMutableList().apply { add(to, removeAt(from)) }

private fun Workspace.FlowFile.copy(
    steps: List<String> = this.steps,
    edits: List<MockEdit> = this.edits,
    watchers: List<RunLimitOptions> = this.watchers,
    mocks: Set<String> = this.mocks,
    inline: Map<String, InlineUnitData> = this.inline,
) = Workspace.FlowFile(name, folder, steps, edits, watchers, mocks, inline)
