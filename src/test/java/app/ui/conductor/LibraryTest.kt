/*
 * Drives the library panel in a Compose test against the sample workspace, switching between its
 * tabs and checking each tab's count label and the entries it lists.
 */
package app.ui.conductor

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class LibraryTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tabsListTheirSectionWithMatchingOverTotalCounts() {
        val state = sampleState()
        val opened = mutableListOf<String>()
        rule.setContent {
            // All three callbacks append to the same list, so the empty list asserted at the end
            // shows that switching tabs calls none of them.
            libraryPanel(state, "smoke", setOf("first_run", "unit::unlock", "chain::payments"), { opened += it }, { opened += it }, { opened += it })
        }
        rule.onNodeWithText("1 / 2").assertIsDisplayed()
        rule.onNodeWithText("first_run").assertIsDisplayed()
        rule.onNodeWithText("UNITS").performClick()
        rule.onNodeWithText("1 / 7").assertIsDisplayed()
        rule.onNodeWithText("close_rating").assertIsDisplayed()
        rule.onNodeWithText("CHAINS").performClick()
        // Neither the chain itself nor a chain it already holds is offered.
        rule.onNodeWithText("1 / 0").assertIsDisplayed()
        rule.onNodeWithText("No chains available").assertIsDisplayed()
        // Clicking tab headers only changes what is shown, so nothing was opened.
        assertEquals(emptyList<String>(), opened)
    }
}
