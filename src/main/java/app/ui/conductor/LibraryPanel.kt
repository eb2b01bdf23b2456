/*
 * Draws a library sidebar with a header that shows a count, a row of section tabs, and a
 * scrollable list whose content depends on the selected section. libraryPanel keeps the selected
 * section in a remembered LibraryTabState, splits the chain names with ChainFilter, and computes
 * the scenarios other than the current one. The header counter and the list branch both read the
 * same section. tabRow draws one chip per ListingSection entry and passes the clicked entry back
 * through its callback, which stores it in the state.
 */
package app.ui.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId

@Composable
fun libraryPanel(
    controller: ScenarioController,
    scenarioName: String,
    chains: Set<String>,
    onPipelineClick: (String) -> Unit,
    onFlowClick: (String) -> Unit,
    onChainClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    onHeaderClick: (() -> Unit)? = null,
) {
    // remember keeps one state object across recompositions, so the chosen tab survives redraws
    // but starts over if the panel leaves composition.
    val libraryState = remember { LibraryTabState() }
    // Built again on each recomposition, so it always reflects the chains argument passed this
    // time.
    val chainFilter   = ChainFilter(chains)
    // Recomputed only when the scenario list or the current scenario name changes, as the remember
    // keys are compared by equality.
    val otherScenarios = remember(controller.scenarios, scenarioName) {
        filterOtherScenarios(controller, scenarioName)
    }

    Column(modifier.uiId("chain.library")) {
        // Each counter puts a filtered size over a total; for example, 3 non-chain names out of 10
        // pipelines reads "3 / 10".
        val counter = when (libraryState.getSection()) {
            ListingSection.Pipelines -> "${chainFilter.nonChainNames.size} / ${controller.pipelines.size}"
            ListingSection.Flows     -> "${chainFilter.keys.size} / ${controller.flows.size}"
            ListingSection.Chains    -> "${chainFilter.chainNames.size} / ${otherScenarios.size}"
        }
        LibraryPanelHeader("Library", counter, onHeaderClick)
        HDivider()
        // The callback stores the clicked section, and the counter above and the list below both
        // read it again.
        tabRow(libraryState.getSection()) { libraryState.setSection(it) }
        HDivider()
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Matches on the same section as the counter, so the header number always describes
            // the list shown.
            when (libraryState.getSection()) {
                ListingSection.Pipelines -> ScenarioList(controller, chainFilter.nonChainNames, libraryState, onPipelineClick)
                ListingSection.Flows     -> WatcherList(controller, chainFilter.keys, "in chain", libraryState, onFlowClick, "No flows yet")
                ListingSection.Chains    -> renderChains(controller, otherScenarios, chainFilter.chainNames, libraryState, onChainClick)
            }
        }
    }
}

@Composable
private fun tabRow(tab: ListingSection, onSelect: (ListingSection) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws chips in enum declaration order, and only the entry equal to the current tab is
        // styled as active.
        ListingSection.entries.forEach { t ->
            val active = tab == t
            val bg = if (active) {
                ConductorChromeTokens.indigo.copy(alpha = 0.18f)
            } else {
                ConductorChromeTokens.bg3
            }
            val border = if (active) {
                ConductorChromeTokens.indigo.copy(alpha = 0.6f)
            } else {
                ConductorChromeTokens.border
            }
            // Clip comes before background so the fill follows the chip shape, and clickable comes
            // before padding so the padded area also takes clicks.
            Box(
                Modifier
                    .height(22.dp)
                    .clip(ConductorChromeTokens.chipShape)
                    .background(bg)
                    .border(1.dp, border, ConductorChromeTokens.chipShape)
                    .clickable { onSelect(t) }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t.label,
                    color = if (active) ConductorChromeTokens.indigo else ConductorChromeTokens.text,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.4.sp,
                )
            }
        }
    }
}
