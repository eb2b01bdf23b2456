/*
 * Runs scenarios and chains from the sample workspace through the state's runner and checks the
 * records they leave: step statuses, notes, counts, retry timing, run conditions, watcher hits,
 * cycles, and results that follow moved steps. The run helper blocks on the runner's suspending
 * run, and statuses reads back each step's status from an owner's record. Most tests use the
 * unconfined default scope. The stop test runs on Dispatchers.Default with slow phone commands and
 * polls with waitFor, since that run goes on in other threads.
 */
package app.ui.conductor

import ge.devtool.app.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RunnerTest {
    private fun run(state: BrowserState, owner: String) = runBlocking { state.runner.run(owner) }

    private fun statuses(state: BrowserState, owner: String) = state.record(owner)!!.steps.map { it.status }

    @Test
    fun aFailureStopsTheRestUnlessTheStepSaysContinue() {
        val state = sampleState()
        // In the sample file this step continues on failure. Default settings make its failure
        // stop the run.
        state.setEdit("buy", 1, MockEdit())
        assertEquals(ChainMode.Failed, run(state, "buy"))
        // Every step after the one that stopped the run is skipped, with a note saying upstream
        // stopped.
        assertEquals(listOf(ChainMode.Passed, ChainMode.Failed, ChainMode.Skipped, ChainMode.Skipped), statuses(state, "buy"))
        assertEquals("skipped \u2014 upstream stopped", state.record("buy")!!.steps[2].note)

        state.setEdit("buy", 1, MockEdit(onFail = FailureAction.CONTINUE))
        run(state, "buy")
        assertEquals(listOf(ChainMode.Passed, ChainMode.Failed, ChainMode.Passed, ChainMode.Passed), statuses(state, "buy"))
        // The record counts steps by result: three passed and one failed.
        assertEquals(3 to 1, state.record("buy")!!.let { it.passed to it.failed })
    }

    /**
     * Polls every 2 ms and fails the test if done is still false after 10 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(2)
        }
    }

    @Test
    fun aStoppedRunStartsNoLaterStepAndARunStartedRightAfterIsNotDisturbed() {
        // Each phone command takes 300 ms, which leaves time to stop the run while its first step
        // is still running.
        val phone = Phone(commandMillis = 300)
        val state = sampleState(phone, CoroutineScope(Dispatchers.Default))
        state.startRun("first_run")
        waitFor { state.record("first_run")?.steps?.first()?.status == ChainMode.Running }
        // A new unit run starts right after the stop. The stopped run must end failed with no
        // later step passed, and the new one must still pass.
        state.stopRun()
        state.startRun(ChainKeys.UNIT + "pay")
        waitFor { state.running == null }
        val stopped = state.record("first_run")!!
        assertEquals(ChainMode.Failed, stopped.status)
        assertTrue(stopped.steps.drop(1).none { it.status == ChainMode.Passed })
        // No Login text reached the phone after the stop.
        assertFalse("Login" in phone.texts)
        assertEquals(ChainMode.Passed, state.record(ChainKeys.UNIT + "pay")!!.status)
    }

    @Test
    fun aFailedStepIsRetriedAfterItsDelay() {
        val state = sampleState()
        // Two retries 150 ms apart keep the step going for at least 300 ms, and its note records
        // the retry count.
        state.setEdit("buy", 1, MockEdit(onFail = FailureAction.CONTINUE, retries = 2, retryDelay = 150))
        run(state, "buy")
        val step = state.record("buy")!!.steps[1]
        assertTrue(step.endMs - step.startMs >= 300)
        assertEquals("The phone cannot perform \"swipeToUnlock\" (after 2 retries)", step.note)
    }

    @Test
    fun runConditionsFollowTheEarlierSteps() {
        // PREV conditions look at the last earlier step, and ANY and ALL at all of them. With no
        // earlier steps, PREV_PASSED holds.
        val earlier = listOf(StepRecord(ChainMode.Passed), StepRecord(ChainMode.Failed), StepRecord(ChainMode.Skipped))
        assertTrue(Runner.conditionMet(Status.PREV_FAILED, earlier))
        assertFalse(Runner.conditionMet(Status.PREV_PASSED, earlier))
        assertTrue(Runner.conditionMet(Status.ANY_FAILED, earlier))
        assertFalse(Runner.conditionMet(Status.ALL_PASSED, earlier))
        assertTrue(Runner.conditionMet(Status.PREV_PASSED, emptyList()))

        val state = sampleState()
        // Step 2 comes after the failing step 1, so its prev passed condition is not met and it is
        // skipped with that reason.
        state.setEdit("buy", 2, MockEdit(runWhen = Status.PREV_PASSED))
        run(state, "buy")
        assertEquals(ChainMode.Skipped, statuses(state, "buy")[2])
        assertEquals("skipped \u2014 \"prev passed\" was not met", state.record("buy")!!.steps[2].note)
    }

    @Test
    fun aWatcherFiresUpToItsLimitAndIsThenCapped() {
        val state = sampleState()
        // open_feed is added at the end of first_run, and close_rating is limited to one run.
        state.addStep("first_run", "open_feed")
        state.setMaxRuns("first_run", "close_rating", 1)
        assertEquals(ChainMode.Passed, run(state, "first_run"))
        assertEquals(mapOf("close_rating" to 1), state.watcherHits("first_run"))
        // hitLines lists the watcher activity at a step index. close_rating ran at step 2, and at
        // step 3 it is capped and not run. The duration is taken from the result itself, since it
        // varies between runs.
        assertEquals(listOf(ScenarioStep("close_rating", false, null, state.hitLines("first_run", 2)[0].durationMs)), state.hitLines("first_run", 2))
        assertEquals(listOf(ScenarioStep("close_rating", true, null, null)), state.hitLines("first_run", 3))
    }

    @Test
    fun aChainRunsItsScenariosUnitsInlineUnitsAndNestedChains() {
        val state = sampleState()
        // smoke's four steps alternate between passed and failed, so the chain ends failed.
        assertEquals(ChainMode.Failed, run(state, "chain::smoke"))
        assertEquals(listOf(ChainMode.Passed, ChainMode.Failed, ChainMode.Passed, ChainMode.Failed), statuses(state, "chain::smoke"))
        // The nested chain and the scenarios it ran keep their own results.
        assertEquals(ChainMode.Failed, state.chainMode("payments"))
        assertEquals(ChainMode.Passed, state.stepStatus("first_run"))
        assertEquals("smoke", state.lastChainRunSteps()!!.owner())
        assertEquals(mapOf("close_rating" to 1), state.watcherHits("smoke"))
    }

    @Test
    fun aChainThatHoldsItselfFailsAtTheRepeatInsteadOfLooping() {
        val state = sampleState()
        // payments' first step is set to continue on failure, so the run reaches the added step,
        // which would run smoke again from inside itself.
        state.setEdit(ChainKeys.CHAIN + "payments", 0, MockEdit(onFail = FailureAction.CONTINUE))
        state.addStep(ChainKeys.CHAIN + "payments", ChainKeys.CHAIN + "smoke")
        assertEquals(ChainMode.Failed, run(state, "chain::smoke"))
        assertEquals("chain smoke holds itself", state.record("chain::payments")!!.steps[1].note)
    }

    @Test
    fun resultsStayWithTheirStepsWhenStepsMoveOrGo() {
        val state = sampleState()
        run(state, "buy")
        // Moving the failed step from 1 to 0 moves its result with it.
        state.moveStep("buy", 1, 0)
        assertEquals(listOf(ChainMode.Failed, ChainMode.Passed, ChainMode.Passed, ChainMode.Passed), statuses(state, "buy"))
        // Removing the failed step and inserting login at 0 leaves a new step with no result, so
        // it reads Idle.
        state.removeStep("buy", 0)
        state.addStep("buy", "login", 0)
        assertEquals(listOf(ChainMode.Idle, ChainMode.Passed, ChainMode.Passed, ChainMode.Passed), statuses(state, "buy"))
    }

    @Test
    fun aMissingUnitFailsItsStepWithTheName() {
        val state = sampleState()
        // Step 1 now names a unit that does not exist, so that step fails with a note naming it.
        state.replaceStep("first_run", 1, "gone")
        run(state, "first_run")
        assertEquals("missing unit gone", state.record("first_run")!!.steps[1].note)
    }
}
