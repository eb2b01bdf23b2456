/*
 * Compose tests of the watcher and mock controls on the scenario screen: adding a watcher,
 * changing its limit and removing it, creating new watcher units in each scenario's own folder,
 * toggling mock groups, picking rules and searching them. Every change is checked in buy.scenario
 * on disk. The second test also restarts from the workspace and runs it, showing that the written
 * files are what a later start uses.
 */
package app.ui.conductor

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File

class WatchersAndMocksTest {
    @get:Rule
    val rule = createComposeRule()

    private fun showBuy(state: BrowserState) = rule.setContent {
        // The name and inline-unit callbacks do nothing here.
        WithMocks(state) { ScenarioScreen(state, "buy", {}, { _, _ -> }, { _, _ -> }) }
    }

    private fun buyFile(state: BrowserState) = File(state.workspace.root, "scenarios/checkout/buy.scenario").readText()

    @Test
    fun aWatcherIsAddedItsMaxRunsChangedAndItIsRemoved() {
        val state = sampleState()
        showBuy(state)
        rule.onNodeWithText("Add watcher").performClick()
        // The picker entry is found through its tag so the same name elsewhere is not clicked. A
        // newly added watcher is written with max runs 5.
        rule.onNode(hasText("close_rating") and hasAnyAncestor(hasTestTag("scenario.watcherPicker"))).performClick()
        rule.onNodeWithText("Add").performClick()
        assertTrue(buyFile(state).contains("watch close_rating 5\n"))
        rule.onNodeWithTag("scenario.watcherPill").assertIsDisplayed()

        rule.onNodeWithTag("scenario.watcherPill").performScrollTo().performClick()
        rule.onNodeWithText("MAX RUNS").assertIsDisplayed()
        // Picking 3 rewrites the watch line, and the pill shows ×3.
        rule.onNodeWithText("3").performClick()
        assertTrue(buyFile(state).contains("watch close_rating 3\n"))
        rule.onNodeWithText("×3").assertIsDisplayed()

        rule.onNodeWithTag("scenario.watcherPill").performScrollTo().performClick()
        // Removing the watcher leaves no watch line in the file and no pill on screen.
        rule.onNodeWithText("Remove watcher").performClick()
        assertFalse(buyFile(state).contains("watch"))
        rule.onNodeWithTag("scenario.watcherPill").assertDoesNotExist()
    }

    @Test
    fun newWatcherUnitsAreWrittenWithAFreeNameAndAttachedEachToItsOwnFolder() {
        val state = sampleState()
        // The shown scenario is held in mutable state so the screen can switch to first_run
        // partway through the test.
        val shown = mutableStateOf("buy")
        rule.setContent { WithMocks(state) { ScenarioScreen(state, shown.value, {}, { _, _ -> }, { _, _ -> }) } }
        rule.onNodeWithText("Add watcher").performClick()
        rule.onNodeWithText("New watcher unit").performClick()
        // The new unit is written into the scenario's own folder, checkout, with a template body.
        assertEquals("if (visible(\"Popup text\")) {\n    back\n}\n", File(state.workspace.root, "units/checkout/New watcher.unit").readText())
        assertTrue(buyFile(state).contains("watch \"New watcher\" 5\n"))

        shown.value = "first_run"
        rule.onNodeWithText("Add watcher").performClick()
        rule.onNodeWithText("New watcher unit").performClick()
        // The onboarding unit is rewritten by hand so the two same-named units differ. Once a
        // second New watcher exists, buy's watch line carries its folder.
        File(state.workspace.root, "units/onboarding/New watcher.unit").writeText("if (visible(\"Welcome\")) {\n    tapOn \"Skip\"\n}\n")
        assertTrue(buyFile(state).contains("watch \"checkout/New watcher\" 5\n"))
        val restarted = restarted(state)
        // After a restart, buy's single watcher still reads the checkout unit's text.
        assertEquals("if (visible(\"Popup text\")) {\n    back\n}\n", restarted.unitText(restarted.findScenario("buy")!!.watchers.single().id))
        restarted.startRun("first_run")
        rule.waitUntil(5_000) { restarted.running == null }
        // first_run's onboarding watcher fired 5 times, its limit.
        assertEquals(mapOf("close_rating" to 1, "onboarding/New watcher" to 5), restarted.watcherHits("first_run"))
    }

    @Test
    fun groupTogglesAndRulePicksChangeTheCountsAndTheSearchNarrowsTheRules() {
        val state = sampleState()
        showBuy(state)
        rule.onNodeWithContentDescription("Mock groups").performClick()
        // Turning on Payments raises the groups badge to 2 and writes a mock line.
        rule.onNodeWithText("Payments").performClick()
        rule.onNodeWithContentDescription("Mock groups").assert(hasText("2"))
        assertTrue(buyFile(state).contains("mock payments\n"))
        // One rule is picked at first, and picking Payment declined adds a rule: line.
        rule.onNodeWithText("Pick rules…").performClick()
        rule.onNodeWithText("1 picked", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("Pick rule Payment declined").performClick()
        rule.onNodeWithText("2 picked", substring = true).assertIsDisplayed()
        assertTrue(buyFile(state).contains("mock rule:pay_declined\n"))

        // The search field is the text field inside the rules area tagged scenario.mockRules.
        val search = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("scenario.mockRules")))
        search.performTextInput("login")
        // Login succeeds can match more than one node, so only the first is checked.
        rule.onAllNodesWithText("Login succeeds")[0].assertIsDisplayed()
        rule.onNodeWithText("Feed updates").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("nothing-like-this")
        // A query that matches nothing shows the empty message.
        rule.onNodeWithText("No rule matches").assertIsDisplayed()
    }
}
