package app.ui.conductor

import ge.devtool.app.phone.Phone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** One step of a run: its status, times, why it failed or was skipped, and its watcher hit lines. */
data class StepRecord(
    val status: ChainMode,
    val startMs: Long = 0L,
    val endMs: Long = 0L,
    val note: String? = null,
    val hits: List<ScenarioStep> = emptyList(),
)

/** A run of a scenario, chain or unit: its status, times, steps and each watcher's hits. */
data class RunRecord(
    val status: ChainMode,
    val startMs: Long,
    val endMs: Long,
    val steps: List<StepRecord>,
    val hitCounts: Map<String, Int> = emptyMap(),
) {
    val passed: Int get() = steps.count { it.status == ChainMode.Passed }
    val failed: Int get() = steps.count { it.status == ChainMode.Failed }
    val skipped: Int get() = steps.count { it.status == ChainMode.Skipped }
}

/**
 * Runs scenarios, chains and units on the phone: steps in order, each after its run condition,
 * retried after its delay when it fails, the run stopped or continued as the step says; watchers
 * fire between commands, each up to its run limit. Results go to [state] as the run goes.
 */
class Runner(private val state: BrowserState, private val phone: Phone) {

    /** A watcher in force: its unit, what it watches, its limit, its hits, and whose it is. */
    private class ActiveWatcher(val unit: WatcherEntry, val text: String, val maxRuns: Int, val owner: String) {
        /**
         * Counted against maxRuns; a maxRuns of 0 means no limit.
         */
        var hits = 0
    }

    /**
     * The only exception runStep turns into a failed step with a note; cancellation and other
     * exceptions pass through.
     */
    private class StepFailure(message: String) : Exception(message)

    private val watchers = ArrayList<ActiveWatcher>()
    /**
     * Swapped for each step so watcher hits land on the step that is running.
     */
    private var hitLines = ArrayList<ScenarioStep>()

    /** The running step's clear-state setting, applied to its launchApp commands. */
    private var clearFlag: Boolean? = null

    /** Runs [owner]: a scenario name, `chain::NAME`, `unit::NAME` or `inline::NAME`. */
    suspend fun run(owner: String): ChainMode {
        // Drops watchers left over from an earlier run on this instance.
        watchers.clear()
        return when {
            // The set holds the chains on the current call path, used to detect a chain that
            // contains itself.
            ChainKeys.isChainKey(owner) -> runChain(owner.removePrefix(ChainKeys.CHAIN), mutableSetOf())
            ChainKeys.watcherKey(owner) != null || ChainKeys.isInlineKey(owner) -> runSingle(owner)
            else -> runScenario(owner, mutableSetOf())
        }
    }

    /**
     * Records the single key as a one-step run.
     */
    private suspend fun runSingle(key: String): ChainMode {
        val start = System.currentTimeMillis()
        state.putRecord(key, RunRecord(ChainMode.Running, start, 0L, listOf(StepRecord(ChainMode.Running, start))))
        val step = try {
            runStep(scriptOf(key, emptyMap()), MockEdit())
        } catch (e: CancellationException) {
            // A stop marks the step "stopped", then rethrows so the coroutine still ends as
            // cancelled.
            state.putRecord(key, RunRecord(ChainMode.Failed, start, System.currentTimeMillis(), listOf(stoppedStep(start))))
            throw e
        }
        val status = step.status
        state.putRecord(key, RunRecord(status, start, System.currentTimeMillis(), listOf(step)))
        return status
    }

    suspend fun runScenario(name: String, chains: MutableSet<String>): ChainMode {
        // An unknown scenario fails without writing any record.
        val scenario = state.findScenario(name) ?: return ChainMode.Failed
        return runSteps(name, scenario.steps, scenario.edits, scenario.watchers) { key ->
            when {
                ChainKeys.isChainKey(key) -> nested(key, chains)
                else -> runScript(scriptOf(key, scenario.inline))
            }
        }
    }

    suspend fun runChain(name: String, chains: MutableSet<String>): ChainMode {
        val chain = state.findChain(name) ?: return ChainMode.Failed
        // Only the outermost chain, entered with an empty set, is saved as the last chain run.
        if (chains.isEmpty()) state.setLastChainRun(name)
        // add() returns false when the name is already on the path, e.g. A runs B, which runs A
        // again.
        if (!chains.add(name)) throw StepFailure("chain $name holds itself")
        try {
            return runSteps(ChainKeys.CHAIN + name, chain.steps(), chain.edits, chain.watchers) { key ->
                when {
                    ChainKeys.isChainKey(key) -> nested(key, chains)
                    // Any key that is not a chain, watcher or inline key is taken as a scenario
                    // name.
                    ChainKeys.watcherKey(key) != null || ChainKeys.isInlineKey(key) -> runScript(scriptOf(key, chain.inlineUnits()))
                    else -> if (runScenario(key, chains) == ChainMode.Failed) throw StepFailure("scenario $key failed")
                }
            }
        } finally {
            // Removed on the way out, so the set holds only the current path; a chain listing Y
            // twice runs Y both times.
            chains.remove(name)
        }
    }

    /**
     * Checks the name first because runChain returns Failed for an unknown chain without giving a
     * reason.
     */
    private suspend fun nested(key: String, chains: MutableSet<String>) {
        val name = key.removePrefix(ChainKeys.CHAIN)
        if (state.findChain(name) == null) throw StepFailure("missing chain $name")
        if (runChain(name, chains) == ChainMode.Failed) throw StepFailure("chain $name failed")
    }

    /** The script a step key runs: a unit's, or an inline unit's from [inline]. */
    private fun scriptOf(key: String, inline: Map<String, InlineUnitData>): String {
        if (ChainKeys.isInlineKey(key)) {
            // Lookup order: the owner's own map, then every chain, then every flow; the first
            // match wins.
            return (inline[key] ?: state.chainEntries().firstNotNullOfOrNull { it.inlineUnits()[key] }
                ?: state.flows().firstNotNullOfOrNull { it.inlineUnits()[key] })?.text ?: throw StepFailure("missing inline unit ${key.removePrefix(ChainKeys.INLINE)}")
        }
        // A watcher key resolves to its unit name; any other key is itself the unit name.
        val unit = ChainKeys.watcherKey(key) ?: key
        return state.unitText(unit) ?: throw StepFailure("missing unit $unit")
    }

    /** Runs the steps of [owner] in order with its watchers, recording each step as it goes. */
    private suspend fun runSteps(
        owner: String,
        keys: List<String>,
        edits: List<MockEdit>,
        ownWatchers: List<RunLimitOptions>,
        perform: suspend (String) -> Unit,
    ): ChainMode {
        val start = System.currentTimeMillis()
        // Watchers whose unit is gone or whose script has no watched text are dropped.
        val added = ownWatchers.mapNotNull { limit ->
            val unit = state.watcher(limit.id) ?: return@mapNotNull null
            val text = LaunchParser.watchedText(unit.text) ?: return@mapNotNull null
            ActiveWatcher(unit, text, limit.maxRuns, owner)
        }
        watchers.addAll(added)
        // Every step starts Idle, so the first record already lists all steps.
        val records = keys.map { StepRecord(ChainMode.Idle) }.toMutableList()
        fun publish(status: ChainMode, end: Long = 0L) =
            state.putRecord(owner, RunRecord(status, start, end, records.toList(), added.associate { it.unit.ref to it.hits }))
        publish(ChainMode.Running)
        var stopped = false
        try {
            for ((index, key) in keys.withIndex()) {
                // Checked before each step, so a stop takes effect between steps.
                currentCoroutineContext().ensureActive()
                // A step with no edit gets a default MockEdit.
                val edit = edits.getOrElse(index) { MockEdit() }
                val skip = when {
                    stopped -> "skipped \u2014 upstream stopped"
                    !edit.active -> "skipped \u2014 turned off"
                    // The condition sees only the steps before this one.
                    !conditionMet(edit.runWhen, records.subList(0, index)) -> "skipped \u2014 \"${labelFor(edit.runWhen)}\" was not met"
                    else -> null
                }
                if (skip != null) {
                    records[index] = StepRecord(ChainMode.Skipped, note = skip)
                    publish(ChainMode.Running)
                    continue
                }
                records[index] = StepRecord(ChainMode.Running, System.currentTimeMillis())
                publish(ChainMode.Running)
                records[index] = runStep(key, edit, perform)
                // STOP only marks later steps as skipped; with any other setting the run goes on.
                if (records[index].status == ChainMode.Failed && edit.onFail == FailureAction.STOP) stopped = true
                publish(ChainMode.Running)
            }
        } catch (e: CancellationException) {
            // Steps cut off mid-run become "stopped"; finished and skipped steps keep their
            // status.
            records.replaceAll { if (it.status == ChainMode.Running) stoppedStep(it.startMs) else it }
            publish(ChainMode.Failed, System.currentTimeMillis())
            throw e
        } finally {
            // Removes only this owner's watchers; a parent's watchers stay in force.
            watchers.removeAll(added.toSet())
        }
        // Skipped steps do not fail the run, so a run where every step was skipped counts as
        // Passed.
        val status = if (records.any { it.status == ChainMode.Failed }) ChainMode.Failed else ChainMode.Passed
        publish(status, System.currentTimeMillis())
        return status
    }

    /** Runs one step, retrying a failure [MockEdit.retries] times after [MockEdit.retryDelay]. */
    private suspend fun runStep(key: String, edit: MockEdit, perform: suspend (String) -> Unit = { runScript(it) }): StepRecord {
        val start = System.currentTimeMillis()
        // Saves the outer step's lines and flag, since a nested chain calls runStep again; finally
        // restores them.
        val outerLines = hitLines
        val outerFlag = clearFlag
        val lines = ArrayList<ScenarioStep>()
        hitLines = lines
        clearFlag = edit.flag
        var failure: String? = null
        try {
            // retries = 2 gives three attempts; the delay comes only before a retry.
            for (attempt in 0..edit.retries) {
                if (attempt > 0 && edit.retryDelay > 0) delay(edit.retryDelay)
                failure = try {
                    perform(key)
                    null
                } catch (e: StepFailure) {
                    e.message
                }
                if (failure == null) break
            }
        } finally {
            hitLines = outerLines
            clearFlag = outerFlag
        }
        // For example "missing unit X (after 2 retries)".
        val note = failure?.let { if (edit.retries > 0) "$it (after ${edit.retries} ${if (edit.retries == 1) "retry" else "retries"})" else it }
        return StepRecord(if (failure == null) ChainMode.Passed else ChainMode.Failed, start, System.currentTimeMillis(), note, lines.toList())
    }

    /** A step cut off by a stop: it ended without passing. */
    private fun stoppedStep(start: Long) = StepRecord(ChainMode.Failed, start, System.currentTimeMillis(), "stopped")

    /** Performs one command on the phone, unless the run was stopped; returns why it failed, or null. */
    private suspend fun perform(command: String): String? {
        // Checked per command, so a stop lands between commands.
        currentCoroutineContext().ensureActive()
        return phone.perform(command)
    }

    /** Performs a script's commands; a watcher script runs its body only when what it watches is visible. */
    private suspend fun runScript(script: String) {
        val watched = LaunchParser.watchedText(script)
        val commands = if (watched != null) {
            // If the watched text is not visible, no commands run and the step passes.
            if (phone.visible(watched)) LaunchParser.watcherBody(script) else emptyList()
        } else {
            // Blank lines and lines starting with # are not run.
            script.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        }
        for (command in commands) {
            val line = when {
                // clearFlag true appends clearState when it is missing, false strips it, and null
                // leaves launchApp as written.
                !command.startsWith("launchApp") || clearFlag == null -> command
                clearFlag == true && !command.contains("clearState") -> "$command clearState"
                clearFlag == false -> command.replace("clearState", "").trim()
                else -> command
            }
            // The first failing command ends the script, and watchers do not fire after it.
            perform(line)?.let { throw StepFailure(it) }
            fireWatchers()
        }
    }

    /** Runs each watcher whose text is on the screen, while it has runs left. */
    private suspend fun fireWatchers() {
        for (w in watchers.toList()) {
            if (!phone.visible(w.text)) continue
            // A watcher at its limit adds one capped line per step, not one per command.
            if (w.maxRuns != 0 && w.hits >= w.maxRuns) {
                if (hitLines.none { it.name == w.unit.name && it.capped }) hitLines.add(ScenarioStep(w.unit.name, true, null, null))
                continue
            }
            val start = System.currentTimeMillis()
            // Stops at the first failing body command; the error goes on the hit line and does not
            // fail the step.
            val error = LaunchParser.watcherBody(w.unit.text).firstNotNullOfOrNull { perform(it) }
            // Counted even when the body failed.
            w.hits++
            hitLines.add(ScenarioStep(w.unit.name, false, error, System.currentTimeMillis() - start))
        }
    }

    companion object {
        /** Whether a step with condition [runWhen] runs after the [earlier] steps. */
        fun conditionMet(runWhen: Status, earlier: List<StepRecord>): Boolean {
            // Skipped steps are ignored. With nothing run before, PREV_PASSED and ALL_PASSED hold,
            // while PREV_FAILED and ANY_FAILED do not.
            val ran = earlier.filter { it.status != ChainMode.Skipped }
            return when (runWhen) {
                Status.ALWAYS -> true
                Status.PREV_PASSED -> ran.lastOrNull()?.status != ChainMode.Failed
                Status.PREV_FAILED -> ran.lastOrNull()?.status == ChainMode.Failed
                Status.ANY_FAILED -> ran.any { it.status == ChainMode.Failed }
                Status.ALL_PASSED -> ran.none { it.status == ChainMode.Failed }
            }
        }
    }
}
