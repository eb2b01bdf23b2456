/*
 * UI tests of the chain panel and of pinning a chain to Home, driven through a Compose test rule.
 * Each test builds a fresh sampleState, renders ChainPanel inside WithMocks, or the whole
 * ConductorApp for the pin test, then clicks, drags or waits. It checks both the nodes on screen
 * and what the state and the chain file under the workspace root hold afterwards. Runs are awaited
 * with waitUntil on the state's running field, with a 5 s limit.
 */
package app.ui.conductor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performClick
import ge.devtool.app.ConductorApp
import ge.devtool.app.mockRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File

class ChainPanelTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Matches a text only inside the node tagged chain.slots, so the same name shown in the
     * contents list or elsewhere is not picked up.
     */
    private fun slot(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("chain.slots")))

    @Test
    fun slotsOpenTheirScenarioContentsAndRunSettings() {
        val state = sampleState()
        rule.setContent {
            // The last callback receives a name and calls addInlineUnit with ChainKeys.CHAIN
            // prefixed to it; the test later expects inline::unit1 as the last step.
            WithMocks(state) { ChainPanel(state, "smoke", {}, {}, {}, {}, { state.addInlineUnit(ChainKeys.CHAIN + it) }) }
        }
        slot("unlock").assertIsDisplayed()
        slot("inline · greet").assertIsDisplayed()
        slot("payments").assertIsDisplayed()
        slot("first_run").performClick()
        rule.onNodeWithText("SCENARIO CONTENTS · 3 units").assertIsDisplayed()
        rule.onNode(hasText("open_feed") and hasAnyAncestor(hasTestTag("chain.contents"))).assertIsDisplayed()

        // Opens the first step's run settings; choosing continue must rewrite the chain file so
        // its first line carries fail=continue.
        rule.onAllNodesWithContentDescription("Run settings")[0].performClick()
        rule.onNodeWithTag("step.config").assertIsDisplayed()
        rule.onNodeWithText("continue").performClick()
        assertTrue(File(state.workspace.root, "chains/release/smoke.chain").readText().startsWith("step first_run fail=continue\n"))
        // Restart is pressed twice: the first press writes chain::payments with off, the second
        // writes it back without, after which the fourth step's edit equals a default MockEdit.
        rule.onNodeWithText("Restart").performClick()
        assertTrue(File(state.workspace.root, "chains/release/smoke.chain").readText().contains("step chain::payments off\n"))
        rule.onNodeWithText("Restart").performClick()
        assertTrue(File(state.workspace.root, "chains/release/smoke.chain").readText().contains("step chain::payments\n"))
        assertEquals(MockEdit(), state.findChain("smoke")!!.edits[3])
        rule.onNodeWithText("Add inline unit").performClick()
        assertEquals("inline::unit1", state.findChain("smoke")!!.steps().last())
    }

    @Test
    fun aDraggedSlotMovesOnePlacePerRowItCrosses() {
        val state = sampleState()
        rule.setContent { WithMocks(state) { ChainPanel(state, "smoke", {}, {}, {}, {}, {}) } }
        // Bounds of the first slot nodes showing 03 and 04, used to get a row height and to place
        // the pointer on row 04's grip.
        val (row3, row4) = listOf("03", "04").map { rule.onAllNodes(hasText(it) and hasAnyAncestor(hasTestTag("chain.slots")))[0].fetchSemanticsNode().boundsInRoot }
        // On this narrow panel the 16dp grip sits 12dp left of the number badge.
        val grip = Offset(row4.left - with(rule.density) { 20.dp.toPx() }, row4.center.y)
        // Distance between the two row centres, that is one row's height.
        val rowHeight = row4.center.y - row3.center.y
        rule.onRoot().performTouchInput {
            down(grip)
            // 25 steps of a tenth of a row move the pointer 2.5 rows up, past two whole rows; the
            // expected order has chain::payments second, two places higher.
            repeat(25) { moveBy(Offset(0f, -rowHeight / 10)) }
            up()
        }
        // Waits for the drop to settle before reading the state and the chain file.
        rule.waitForIdle()
        assertEquals(listOf("first_run", "chain::payments", "unit::unlock", "inline::greet"), state.findChain("smoke")!!.steps())
        assertTrue(File(state.workspace.root, "chains/release/smoke.chain").readText().startsWith("step first_run\nstep chain::payments\n"))
    }

    @Test
    fun anInlineSlotsRunButtonRunsThatUnitAlone() {
        val state = sampleState()
        rule.setContent { WithMocks(state) { ChainPanel(state, "smoke", {}, {}, {}, {}, {}) } }
        // The third Run scenario button among the slots is the one for inline::greet, whose record
        // the assertions below check.
        rule.onAllNodes(hasContentDescription("Run scenario") and hasAnyAncestor(hasTestTag("chain.slots")))[2].performClick()
        rule.waitUntil(5_000) { state.running == null }
        assertEquals(ChainMode.Passed, state.record("inline::greet")!!.status)
        // Running one inline unit leaves a record for that unit only; the chain itself gets none.
        assertEquals(null, state.record(ChainKeys.CHAIN + "smoke"))
    }

    @Test
    fun aPinnedChainShowsOnHomeUntilItIsUnpinned() {
        val state = sampleState()
        rule.setContent { ConductorApp(state, mockRepository(state.workspace)) }
        rule.onNodeWithText("Nothing pinned", substring = true).assertIsDisplayed()
        state.open(ChainKeys.CHAIN + "smoke")
        // The pin control may be text or an icon described by the same words, so either match is
        // accepted.
        rule.onNode(hasText("Pin to Home") or hasContentDescriptionText("Pin to Home")).performClick()
        rule.onNodeWithText("Home").performClick()
        rule.onNodeWithTag("chain.header").assertIsDisplayed()
        // Pinning writes the chain name as the only line of home.pins in the workspace.
        assertEquals(listOf("smoke"), File(state.workspace.root, "home.pins").readLines())
        rule.onAllNodesWithContentDescription("Unpin from Home")[0].performClick()
        rule.onNodeWithText("Nothing pinned", substring = true).assertIsDisplayed()
    }

    @Test
    fun aChainRunCountsItsStepsAndContinuesPastTheFailedUnit() {
        val state = sampleState()
        rule.setContent { WithMocks(state) { ChainPanel(state, "smoke", {}, {}, {}, {}, {}) } }
        rule.onNodeWithText("Run").performClick()
        // Waits for both the unit runner and the chain's own mode to leave running.
        rule.waitUntil(5_000) { state.running == null && state.chainMode("smoke") != ChainMode.Running }
        rule.onNodeWithText("2 passed").assertExists()
        rule.onNodeWithText("2 failed").assertExists()
        // "Danger" is the description StatusBadge and badge give a BadgeStyle.Danger node, so at
        // least one such marker must be present.
        rule.onAllNodesWithContentDescription("Danger")[0].assertExists()
        // The steps alternate pass and fail, and step 3 having a status shows the run went on
        // after step 1 failed.
        assertEquals(listOf(ChainMode.Passed, ChainMode.Failed, ChainMode.Passed, ChainMode.Failed), (0..3).map { state.stepStatus("smoke", it, "") })
        // The reason is read from the first note of the last run, so the test does not depend on
        // its wording.
        val reason = state.lastChainRunSteps()!!.notes().values.first()
        rule.onAllNodesWithText("why failed")[0].performClick()
        rule.onNodeWithText(reason).assertIsDisplayed()
        rule.onNodeWithText("Run").performClick()
        rule.waitUntil(5_000) { state.running == null && state.chainMode("smoke") != ChainMode.Running }
        // A new run hides the shown reason until why failed is opened again; Clear below hides it
        // too.
        rule.onNodeWithText(reason).assertDoesNotExist()
        rule.onAllNodesWithText("why failed")[0].performClick()
        rule.onNodeWithText(reason).assertIsDisplayed()
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText(reason).assertDoesNotExist()
    }
}

/**
 * Same matcher as hasContentDescription, used in the or-match for the pin control.
 */
private fun hasContentDescriptionText(text: String) = androidx.compose.ui.test.hasContentDescription(text)
