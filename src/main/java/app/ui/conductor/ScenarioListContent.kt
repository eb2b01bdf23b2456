/*
 * Draws the scenario library as a tree of top-level scenario rows, nested folder rows and flow
 * chips. Recursion through renderTree handles nesting to any depth. Expansion state lives in
 * LibraryTabState: scenario rows are keyed by scenario name, and folder rows by node id. Every
 * chip click passes the flow's name to onFlowSelected, and activeFlows decides which chips are
 * highlighted.
 */
package app.ui.conductor

import androidx.compose.runtime.Composable

/**
 * Lists every scenario as an expandable row. An expanded scenario shows its chain flows
 * as chips and its non-empty nodes as nested folders. Scenarios with nothing to show are
 * skipped, and a placeholder label appears when no scenario was listed at all.
 */
@Composable
fun ScenarioList(
    controller: ScenarioController,
    activeFlows: Set<String>,
    state: LibraryTabState,
    onFlowSelected: (String) -> Unit
) {
    val rootScenarios = controller.scenarios()
    // Set to true only after a scenario passes the empty check, so the placeholder below appears
    // only when every scenario was skipped.
    var rendered = false

    rootScenarios.forEach { scenario ->
        val scenarioFlows = controller.chainFlows(scenario.name)
        // Nodes with a child count of zero are dropped here, so an expanded scenario never shows
        // an empty folder.
        val scenarioTerms = controller.nodes(scenario.name).filter { hasChildren(it, controller) }
        if (scenarioFlows.isEmpty() && scenarioTerms.isEmpty()) return@forEach

        rendered = true
        val expanded = state.isFirstEnabled(scenario.name)
        // The count comes from flows(), not chainFlows(), so it can differ from the number of
        // chips listed under the row.
        ExpandableRow(
            depth = 0,
            label = scenario.label,
            count = controller.flows(scenario.name).size,
            expanded = expanded,
            leading = PipelineIconSlots.INSTANCE.placeholder as @Composable () -> Unit,
            onClick = { state.toggleFirst(scenario.name) }
        )

        if (expanded) {
            // Chips sit at depth 1, one level under the depth-0 scenario row.
            scenarioFlows.forEach { flow ->
                renderFlowChip(
                    index = 1,
                    flow = flow,
                    status = controller.flowStatus(flow.name),
                    active = flow.name in activeFlows
                ) { onFlowSelected(flow.name) }
            }

            scenarioTerms.forEach { term ->
                renderTree(controller, term, 1, activeFlows, state, onFlowSelected)
            }
        }
    }

    if (!rendered) FaintLabel("No scenarios yet")
}

/**
 * Renders a node as an expandable folder with its flows as chips and its
 * non-empty child nodes nested one level deeper.
 */
@Composable
private fun renderTree(
    controller: ScenarioController,
    node: FlowNode,
    depth: Int,
    activeFlows: Set<String>,
    state: LibraryTabState,
    onFlowSelected: (String) -> Unit
) {
    val nodeFlows = controller.childFlows(node.id)
    val nodeTerms = controller.childNodes(node.id).filter { hasChildren(it, controller) }
    // This check is repeated here because the recursion reaches nodes that no caller has filtered,
    // and a node can have a nonzero childCount yet no flows or non-empty child nodes.
    if (nodeFlows.isEmpty() && nodeTerms.isEmpty()) return

    // Folder rows use the third toggle, keyed by node id, which is separate from the first toggle
    // that scenario rows use.
    val expanded = state.isThirdEnabled(node.id)
    ExpandableRow(
        depth = depth,
        label = node.label,
        count = controller.childCount(node.id),
        expanded = expanded,
        leading = PipelineIconSlots.INSTANCE.placeholderAlt as @Composable () -> Unit,
        onClick = { state.toggleThird(node.id) }
    )

    if (expanded) {
        // Chips go one level below their folder: a folder at depth 2 puts its chips at depth 3.
        nodeFlows.forEach { flow ->
            renderFlowChip(
                index = depth + 1,
                flow = flow,
                status = controller.flowStatus(flow.name),
                active = flow.name in activeFlows
            ) { onFlowSelected(flow.name) }
        }

        // The recursion stops at nodes whose child lists are all empty or filtered out.
        nodeTerms.forEach { term ->
            renderTree(controller, term, depth + 1, activeFlows, state, onFlowSelected)
        }
    }
}

@Composable
private fun renderFlowChip(
    index: Int,
    flow: ChainFlow,
    status: StepStatus,
    active: Boolean,
    onClick: () -> Unit
) {
    // detail counts the flows inside this chain flow, so a chain holding 3 flows reads "3 flows".
    ScenarioRowWithAction(
        depth = index,
        label = flow.label,
        tone = ChainPositionMapper.toneOf(status),
        active = active,
        activeHint = "in chain",
        onToggle = onClick,
        detail = "${flow.flows.size} flows",
        leading = PipelineIconSlots.INSTANCE.pipelineIcon as @Composable () -> Unit
    )
}
