/*
 * Unit tests for the conductor's plain helpers: step-key parsing and filtering, resolving what a
 * step launches, watcher pills and candidates, mock selection helpers, JSON body highlighting,
 * drag reordering, toggle sets, run-setting and status texts, new watcher names, and flow file
 * round trips. Tests that change a workspace each build a fresh copy with sampleState, so no test
 * sees another's edits. The others feed fixed lists kept as fields beside the test that reads
 * them.
 */
package app.ui.conductor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.Color
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class RulesTest {
    @Test
    fun chainKeysTellTheStepFormsApart() {
        // watcherKey strips the unit:: prefix and gives null for a bare name. isSpecial holds for
        // unit and inline keys but not for chain keys or bare names.
        assertEquals("login", ChainKeys.watcherKey("unit::login"))
        assertNull(ChainKeys.watcherKey("login"))
        assertTrue(ChainKeys.isChainKey("chain::payments"))
        assertTrue(ChainKeys.isInlineKey("inline::greet"))
        assertTrue(ChainKeys.isSpecial("unit::login") && ChainKeys.isSpecial("inline::greet"))
        assertFalse(ChainKeys.isSpecial("chain::payments") || ChainKeys.isSpecial("first_run"))
        // ChainFilter splits one key set three ways. Bare names go to nonChainNames, unit keys
        // lose their prefix into keys, and chain keys lose theirs into chainNames. The inline key
        // lands in none of the three.
        val filter = ChainFilter(setOf("first_run", "unit::unlock", "inline::greet", "chain::payments"))
        assertEquals(setOf("first_run"), filter.nonChainNames)
        assertEquals(setOf("unlock"), filter.keys)
        assertEquals(setOf("payments"), filter.chainNames)
    }

    /**
     * Unit texts by name for the resolver: one that only launches, one that launches with
     * clearState, and one that never launches.
     */
    private val units = mapOf("launch" to "launchApp", "clean" to "launchApp clearState", "tap" to "tapOn \"A\"")

    /**
     * The resolver reads unit text through the given function and looks pipelines and chains up in
     * the given state.
     */
    private fun resolver(state: BrowserState) = PipelineResolver({ units[it] }, PipelineLookup(state), ChainLookup(state))

    @Test
    fun pipelineResolverFindsWhatAStepLaunches() {
        val state = sampleState()
        val r = resolver(state)
        // launchApp alone launches without clearing. Adding clearState also clears and locks the
        // result, which the step's own flag cannot do, as the next case shows.
        assertEquals(StepLaunch(true, false), r.resolve("unit::launch", emptyMap(), MockEdit()))
        assertEquals(StepLaunch(true, true, locked = true), r.resolve("unit::clean", emptyMap(), MockEdit()))
        // The step's own flag forces clearing, but only for a step that launches.
        assertEquals(StepLaunch(true, true, locked = false), r.resolve("unit::launch", emptyMap(), MockEdit(flag = true)))
        assertEquals(StepLaunch.DEFAULT, r.resolve("unit::tap", emptyMap(), MockEdit(flag = true)))
        // Inline keys are resolved from the passed map rather than through the unit text function.
        val inline = mapOf("inline::x" to InlineUnitData("inline::x", "launchApp clearState"))
        assertTrue(r.resolve("inline::x", inline, MockEdit()).clearState)
        // A unit with no text resolves to the default instead of failing.
        assertEquals(StepLaunch.DEFAULT, r.resolve("unit::nothing", emptyMap(), MockEdit()))
    }

    @Test
    fun pipelineResolverFollowsChainsButNotAroundACycle() {
        val state = sampleState()
        // Here the resolver reads the sample workspace's real unit texts instead of the fixed map.
        val r = PipelineResolver({ state.unitText(it) }, PipelineLookup(state), ChainLookup(state))
        // smoke starts with first_run, whose first unit launches with clearState.
        assertEquals(StepLaunch(true, true, locked = true), r.resolve("chain::smoke", emptyMap(), MockEdit()))
        // Pointing payments' first step at payments itself makes a cycle. Resolving it then ends
        // at the default and does not follow the chain round again.
        state.replaceStep(ChainKeys.CHAIN + "payments", 0, "chain::payments")
        assertEquals(StepLaunch.DEFAULT, r.resolve("chain::payments", emptyMap(), MockEdit()))
    }

    /**
     * close has an if block with one more command after it and sits in a folder; plain is a single
     * command with no folder.
     */
    private val entries = listOf(
        WatcherEntry("close", "if (visible(\"Rate\")) {\n back\n}\ntapOn \"X\"\n", "watchers"),
        WatcherEntry("plain", "tapOn \"A\"", null),
    )

    @Test
    fun pillBuilderMakesPillsForTheRunLimitsInTheirOrder() {
        // toStateMap parses each entry. buildPills then makes one pill per run-limit option, in
        // list order, matching each against the entries, their states and the hit counts.
        val states = WatchStatus.toStateMap(entries)
        val pills = PillBuilder.buildPills(
            listOf(RunLimitOptions("gone.unit", 3), RunLimitOptions("plain"), RunLimitOptions("close", 0)),
            entries, states, mapOf("close" to 2),
        )
        // gone.unit matches no entry and is MISSING, shown under its name without the suffix.
        // plain has no if block and is INELIGIBLE. close is a HIT, and its trigger is read from
        // the if condition.
        assertEquals(listOf(LookupResult.MISSING, LookupResult.INELIGIBLE, LookupResult.HIT), pills.map { it.status })
        assertEquals("gone", pills[0].name)
        assertEquals("visible \"Rate\"", pills[2].trigger)
        // A limit N shows as ×N and 0 shows as ×∞; the option built without a limit gets no label.
        assertEquals(listOf("×3", null, "×∞"), pills.map { it.maxRunsLabel })
        // The one command after close's closing brace is reported as a problem on its parsed
        // state.
        assertEquals("1 command after the if is ignored", (states["close"] as LoadState.ReadyState).problem)
        // With an empty state map, every entry counts as unresolved.
        assertTrue(PillBuilder.isAllUnresolved(entries, emptyMap()))
        assertEquals(listOf("No limit", "10"), listOf(PillBuilder.formatMaxRuns(0), PillBuilder.formatMaxRuns(10)))
        assertEquals("2 commands after the if are ignored", PillBuilder.formatIgnoredCommands(2))
        // A negative count gives no text at all.
        assertNull(PillBuilder.formatIgnoredCommands(-1))
    }

    @Test
    fun pillBuilderOffersReadyWatchersNotOnStageAndFiltersThem() {
        val state = sampleState()
        // With no watchers on stage, the candidates are the ready watchers, and only close_rating
        // in the watchers folder qualifies. Once it is on stage, none are left.
        val candidates = PillBuilder.buildCandidates(state, emptyList(), WatchStatus.toStateMap(state.entries))
        assertEquals(listOf("close_rating"), candidates.map { it.name })
        assertEquals("watchers", candidates[0].parent)
        assertEquals(emptyList<WatcherCandidate>(), PillBuilder.buildCandidates(state, listOf(RunLimitOptions("close_rating")), WatchStatus.toStateMap(state.entries)))
        // The query is trimmed and matched without case, and a blank query keeps every candidate.
        assertEquals(candidates, PillBuilder.filterByQuery(candidates, "  RATE "))
        assertEquals(candidates, PillBuilder.filterByQuery(candidates, "   "))
        assertEquals(emptyList<WatcherCandidate>(), PillBuilder.filterByQuery(candidates, "zzz"))
    }

    /**
     * The first mock has POST and the second the sse kind; the third has neither, which
     * methodLabel shows as GET.
     */
    private val mocks = listOf(
        NetworkMock("a", "Login", "*/login", "POST"),
        NetworkMock("b", "Feed", "*/feed", kind = "sse"),
        NetworkMock("c", "Free", "*/free"),
    )
    /**
     * g2 lists an id, gone, that no mock has.
     */
    private val groups = listOf(MockGroup("g1", "Auth", listOf("a")), MockGroup("g2", "Feed", listOf("b", "gone")))

    @Test
    fun mockListUtilsReadTheSelectionAgainstTheRules() {
        // The selection mixes a group id with toggled rule ids. It selects a and c, and gone is
        // reported missing because no mock has it.
        val selection = setOf("g1", MockSelection.toggle("c"), MockSelection.toggle("gone"), MockSelection.toggle("a"))
        assertEquals(setOf("a", "c"), MockListUtils.selectedMockIds(selection, mocks))
        assertEquals(listOf("gone"), MockListUtils.missingRuleIds(selection, mocks))
        // Only b lies outside the selected group g1. With no group selection, nothing counts as
        // outside.
        assertEquals(setOf("b"), MockListUtils.mockIdsOutsideSelectedGroups(mocks, groups, setOf("g1")))
        assertEquals(emptySet<String>(), MockListUtils.mockIdsOutsideSelectedGroups(mocks, groups, null))
        // Search trims the query and matches the method without case; an empty query returns the
        // list unchanged.
        assertEquals(listOf("a"), MockListUtils.filterMocksByQuery(mocks, " post ").map { it.id })
        assertEquals(mocks, MockListUtils.filterMocksByQuery(mocks, ""))
        assertEquals(listOf("POST", "SSE", "GET"), mocks.map { MockListUtils.methodLabel(it) })
        // liveRuleCount counts only the ids of g2 that some mock has, so gone is left out and the
        // count is 1.
        assertEquals(1, groups[1].liveRuleCount(mocks))
    }

    @Test
    fun onlyJsonBodiesAreHighlighted() {
        val colors = PreviewColors(Color.Red, Color.Green, Color.Blue, Color.Gray, Color.White)
        // The leading CR and LF are dropped from the preview text.
        val json = MockListUtils.buildBodyPreview("\r\n{\"id\": 7, \"name\": \"Ada\"}", colors)
        assertEquals("{\"id\": 7, \"name\": \"Ada\"}", json.text)
        // Keys get the first colour and numbers the third. Text that is not JSON gets no spans at
        // all.
        val keys = json.spanStyles.filter { it.item.color == Color.Red }.map { json.text.substring(it.start, it.end) }
        assertEquals(listOf("\"id\"", "\"name\""), keys)
        assertTrue(json.spanStyles.any { it.item.color == Color.Blue && json.text.substring(it.start, it.end) == "7" })
        assertTrue(MockListUtils.buildBodyPreview("plain text", colors).spanStyles.isEmpty())
    }

    @Test
    fun duplicateValuesGetNumberedKeys() {
        // Each key is the prefix, the value and how many times that value came before it, so the
        // second a gets 1.
        assertEquals(listOf("p:a:0", "p:b:0", "p:a:1"), numberDuplicates("p", listOf("a", "b", "a")))
    }

    @Test
    fun draggingSwapsOnePlacePerItemHeightAndStopsAtTheEnds() {
        val moves = mutableListOf<Pair<Int, Int>>()
        val list = LazyListState()
        // From index 1 with no offset, a drag of 50f swaps once to index 2 and leaves 6f over, so
        // 44f was used up per place moved.
        val down = LazyListScroller.scrollAcrossItems(DragState(1, 0f), 50f, list, 2) { a, b -> moves += a to b }
        assertEquals(DragState(2, 6f), down)
        // At the last index, 2, a further drag swaps nothing and the offset grows to 56f. At index
        // 0, a drag upward likewise only builds up offset.
        assertEquals(DragState(2, 56f), LazyListScroller.scrollAcrossItems(down, 50f, list, 2) { a, b -> moves += a to b })
        assertEquals(DragState(0, -50f), LazyListScroller.scrollAcrossItems(DragState(0, 0f), -50f, list, 2) { a, b -> moves += a to b })
        // Only the first drag swapped anything, moving 1 to 2.
        assertEquals(listOf(1 to 2), moves)
    }

    @Test
    fun toggleSetsStartEnabledAndFlipIndependently() {
        // All three flags start on for an unseen key, and each flip works per key and per set.
        // Third toggles are stored once flipped, so flipping x twice leaves it recorded as true.
        val toggles = ToggleState()
        assertTrue(toggles["x"] && toggles.isSecondEnabled("x") && toggles.isExpanded("x"))
        toggles.toggle("x")
        toggles.toggleSecond("y")
        assertFalse(toggles["x"])
        assertTrue(toggles.isSecondEnabled("x"))
        assertFalse(toggles.isExpanded("y"))
        toggles.toggleThird("x")
        toggles.toggleThird("x")
        assertEquals(mapOf("x" to true), toggles.thirdToggles)
    }

    @Test
    fun runSettingsAreDescribedOnlyWhereTheyDifferFromTheDefault() {
        // Default settings give null. Each setting that differs adds one part, the parts joined by
        // " · ", with the delay given in seconds.
        assertNull(describe(MockEdit()))
        assertEquals("Only if previous failed · Continues if it fails · Retries twice after 2.5s",
            describe(MockEdit(runWhen = Status.PREV_FAILED, onFail = FailureAction.CONTINUE, retries = 2, retryDelay = 2500)))
        assertEquals("Retries once after 2s", describe(MockEdit(retries = 1, retryDelay = 2000)))
        // Retry counts read none, once and twice, then N times.
        assertEquals(listOf("none", "once", "twice", "3 times"), (0..3).map { describeRetries(it) })
    }

    @Test
    fun hitLinesAndStatusTextsReadTheRun() {
        // The name is followed by failed when there is an error and no duration, by capped, not
        // run when the flag is set (even with an error and a duration), and otherwise by ran and
        // the time.
        assertEquals("lint · failed", hitLineText(ScenarioStep("lint", false, "boom", null)))
        assertEquals("w · capped, not run", hitLineText(ScenarioStep("w", true, "boom", 40)))
        assertEquals("w · ran · 40ms", hitLineText(ScenarioStep("w", false, null, 40)))
        // Negative elapsed time shows as 0ms and 1500 shows as 1.5s. Idle, failed and skipped
        // return the passed-in texts, taken in the order failed, skipped, idle.
        assertEquals("passed  0ms", statusText(ChainMode.Passed, -5, "f", "s", "i"))
        assertEquals("running…  1.5s", statusText(ChainMode.Running, 1500, "f", "s", "i"))
        assertEquals(listOf("i", "f", "s"), listOf(ChainMode.Idle, ChainMode.Failed, ChainMode.Skipped).map { statusText(it, 0, "f", "s", "i") })
        // 125000 ms is 2 minutes and 5 seconds, and the seconds are padded to two digits.
        assertEquals("2m 05s", DurationFormat.format(125_000))
    }

    @Test
    fun newWatcherNamesAreUniqueWithinTheirFolderAndAttachErrorsAreReported() {
        // Names are compared within one folder and without case. In folder a, New watcher and new
        // watcher 2 are taken, so 3 is next; folder b's New watcher 3 does not count.
        val taken = listOf(WatcherEntry("New watcher", "", "a"), WatcherEntry("new watcher 2", "", "a"), WatcherEntry("New watcher 3", "", "b"))
        assertEquals("New watcher 3", WatcherHelper.suggestUniqueName(taken, "a"))
        assertEquals("New watcher", WatcherHelper.suggestUniqueName(taken, null))

        val state = sampleState()
        val info = UnitInfo.of("first_run")
        // The new watcher for first_run is named New watcher and is added to the scenario's
        // watchers.
        assertEquals("New watcher", WatcherHelper.evaluateWatcher(state, info).getOrThrow())
        assertTrue(state.findScenario("first_run")!!.watchers.any { it.id == "New watcher" })
        // The scenario already watches the reference the new unit gets, so attaching fails.
        val other = sampleState()
        other.createUnit("New watcher", "elsewhere", "")
        // The watch line is written straight into the scenario file. Restarting re-reads the
        // workspace from disk, so the scenario loads with that line.
        File(other.workspace.root, "scenarios/onboarding/first_run.scenario").appendText("watch \"onboarding/New watcher\" 5\n")
        val restarted = restarted(other)
        assertEquals("onboarding/New watcher already watches here", WatcherHelper.evaluateWatcher(restarted, info).exceptionOrNull()?.message)
    }

    @Test
    fun flowFilesKeepStepsSettingsWatchersMocksAndInlineUnits() {
        // Step options follow the name as key=value pairs and a bare off. Names with spaces are
        // quoted, and an inline block's lines are indented two spaces.
        val text = "step a when=prev_failed fail=continue retries=2 delay=300 clear=true off\nstep inline::x\nstep \"New watcher 2\" retries=1\n" +
            "watch w 0\nwatch \"New watcher 2\" 3\nmock rule:r\ninline x\n  show \"Hi\"\n  back\n"
        val flow = Workspace.parseFlow("f", null, text)
        assertEquals(listOf("a", "inline::x", "New watcher 2"), flow.steps)
        assertEquals(1, flow.edits[2].retries)
        assertEquals(RunLimitOptions("New watcher 2", 3), flow.watchers[1])
        assertEquals(MockEdit(Status.PREV_FAILED, FailureAction.CONTINUE, 2, 300, true, false), flow.edits[0])
        // Inline text drops the indentation and the trailing newline.
        assertEquals("show \"Hi\"\nback", flow.inline["inline::x"]!!.text)
        // Formatting the parsed flow gives back the exact input text.
        assertEquals(text, Workspace.formatFlow(flow))
    }
}
