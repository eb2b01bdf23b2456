/*
 * Creates a watcher for a flow or group unit. The target's namespace is looked up first, then a
 * name is picked that is unique, ignoring case, among watchers in that namespace. A watcher with a
 * fixed script is then created and attached, and an attach error is returned as a failed Result.
 */
package app.ui.conductor

internal object WatcherHelper {
    fun suggestUniqueName(watchers: List<WatcherEntry>, namespace: String?): String {
        val taken = watchers.filter { it.namespace() == namespace }.map { it.name().lowercase() }.toSet()
        if ("new watcher" !in taken) return "New watcher"
        // Numbering starts at 2. With "New watcher" and "new watcher 2" already taken, the result
        // is "New watcher 3".
        var n = 2
        while (true) {
            val candidate = "New watcher $n"
            if (candidate.lowercase() !in taken) return candidate
            n++
        }
    }

    /**
     * Returns null when no flow or group has the unit's target id.
     */
    fun lookupValue(state: ScenarioController, unit: UnitInfo): String? = when (unit.kind()) {
        UnitInfo.WatcherKind.FLOW -> state.flows().find { it.id() == unit.targetId() }?.namespace()
        UnitInfo.WatcherKind.GROUP -> state.groups().find { it.id() == unit.targetId() }?.namespace()
    }

    fun evaluateWatcher(state: ScenarioController, unit: UnitInfo): Result<String> {
        val screenText = lookupValue(state, unit)
        val code = state.actions().createWatcher().invoke(
            suggestUniqueName(state.watchers(), screenText),
            null,
            screenText,
            "if (visible(\"Popup text\")) {\n    back\n}\n",
        )
        val error = state.actions().attachWatcher().invoke(unit, code)
        return if (error == null) Result.success(code) else Result.failure(IllegalStateException(error))
    }
}
