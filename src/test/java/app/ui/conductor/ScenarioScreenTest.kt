/*
 * Compose tests of the scenario screen on the sample buy scenario: the step filter, moving,
 * removing and adding steps, editing run settings, and the summary a run leaves. stepRow matches a
 * text only inside the list tagged scenario.steps, so the same text elsewhere on screen is not
 * picked up. Each edit is checked both in the state and in buy.scenario on disk.
 */
package app.ui.conductor

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File

/** A step row of the scenario screen with this text. */
fun SemanticsNodeInteractionsProvider.stepRow(text: String) =
    onNode(hasText(text) and hasAnyAncestor(hasTestTag("scenario.steps")))

class ScenarioScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private fun show(state: BrowserState, name: String) = rule.setContent {
        WithMocks(state) {
            // Name changes go to the state's callbacks, and adding an inline unit calls
            // addInlineUnit for the scenario.
            ScenarioScreen(state, name, {}, { s, unit -> state.callbacks.nameChanged(s, unit) }, { s, _ -> state.addInlineUnit(s) })
        }
    }

    private fun scenarioFile(state: BrowserState) = File(state.workspace.root, "scenarios/checkout/buy.scenario").readText()

    @Test
    fun filterMoveRemoveAndAddFromTheLibraryEditTheScenarioAndItsFile() {
        val state = sampleState()
        show(state, "buy")
        // Typing into the only text field filters the step rows; clearing it shows them all again.
        rule.onNode(hasSetTextAction()).performTextInput("pay")
        rule.stepRow("pay").assertIsDisplayed()
        rule.stepRow("add_to_cart").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()

        // Moving the first step down swaps launch_app and unlock.
        rule.onAllNodesWithContentDescription("Move down")[0].performClick()
        assertEquals(listOf("unlock", "launch_app", "add_to_cart", "pay"), state.findScenario("buy")!!.steps)
        // This removes the fourth step, pay, then adds login from the library. waitForIdle lets
        // the change settle before the steps are read.
        rule.onAllNodesWithContentDescription("Remove step")[3].performClick()
        rule.onNodeWithContentDescription("Add login").performClick()
        rule.waitForIdle()
        assertEquals(listOf("unlock", "launch_app", "add_to_cart", "login"), state.findScenario("buy")!!.steps)
        // Each step keeps its settings as it moves.
        assertTrue(scenarioFile(state).startsWith("step unlock fail=continue retries=1 delay=300\nstep launch_app clear=true\nstep add_to_cart\nstep login\n"))
        rule.stepRow("login").assertIsDisplayed()
    }

    @Test
    fun runSettingsChangeTheStepAndItsBadgeDescribesThem() {
        val state = sampleState()
        show(state, "buy")
        // This opens the settings of the second step, add_to_cart, and picks prev failed and two
        // retries. The badge and the file line both show the change.
        rule.onAllNodesWithContentDescription("Run settings")[1].performClick()
        rule.onNodeWithText("prev failed").performClick()
        rule.onNodeWithText("2×").performClick()
        rule.onNodeWithText("Only if previous failed · Retries twice").assertIsDisplayed()
        assertTrue(scenarioFile(state).contains("step add_to_cart when=prev_failed retries=2\n"))
    }

    @Test
    fun runShowsStatusesCountsAndTheFailureWithItsReason() {
        val state = sampleState()
        show(state, "buy")
        rule.onNodeWithText("Run").performClick()
        // Waits at most 5 seconds, until no run is active and buy's status is no longer Running.
        rule.waitUntil(5_000) { state.running == null && state.stepStatus("buy") != ChainMode.Running }
        rule.onNodeWithText("3 passed").assertExists()
        rule.onNodeWithText("1 failed").assertExists()
        // The failed step's row shows its note, with the one retry its sample settings give.
        rule.onNodeWithText("failed  The phone cannot perform \"swipeToUnlock\" (after 1 retry)", substring = true).assertExists()
    }
}
