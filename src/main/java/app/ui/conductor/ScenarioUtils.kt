/*
 * Helpers for finding unrelated chain entries and for testing whether a node has any children.
 */
package app.ui.conductor

fun filterOtherScenarios(controller: ScenarioController, name: String): List<ChainEntry> {
    return controller.chainEntries()
        .filter { it.name() != name && !controller.sharesChain(it.name(), name) }
}

fun hasChildren(node: FlowNode, controller: ScenarioController): Boolean {
    return controller.childCount(node.id) > 0
}
