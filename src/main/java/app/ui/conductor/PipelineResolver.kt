/*
 * Works out whether a step reference launches and whether it clears state. resolve starts a fresh
 * visited set and calls resolveReference, which picks by key kind: variable, unit, chain:: prefix,
 * else pipeline key. Chains recurse through their first step, while pipelines read only their
 * first step's value. Anything unresolved yields StepLaunch.DEFAULT.
 */
package app.ui.conductor

/** 解析任意引用（unit / var / chain / pipeline）的入场状态。 */
class PipelineResolver(
    private val variableResolver: (String) -> String?,
    private val pipelineResolver: (String) -> ChainFlow?,
    private val chainResolver: (String) -> ChainEntry?,
) {
    fun resolve(
        entry: String,
        units: Map<String, InlineUnitData>,
        edit: MockEdit,
    ): StepLaunch {
        val launch = resolveReference(entry, units, mutableSetOf())
        // When the reference does not launch, the result is DEFAULT and the edit's flag is
        // ignored.
        if (!launch.launches) return StepLaunch.DEFAULT
        // A flag of true on the edit forces clearState even when the reference did not ask for it.
        // locked keeps only the reference's own clearState, which the edit cannot turn off.
        val shouldClear = launch.clearState || edit.flag == true
        return StepLaunch(launches = true, locked = launch.clearState, clearState = shouldClear)
    }

    private fun resolveReference(
        entry: String,
        units: Map<String, InlineUnitData>,
        visited: MutableSet<String>,
    ): StepLaunch {
        val varName = ChainKeys.variableName(entry)
        if (varName != null) {
            return StepLaunch.parse(variableResolver(varName))
        }

        if (ChainKeys.isUnit(entry)) {
            return StepLaunch.parse(units[entry]?.value())
        }

        // chain::X
        if (ChainKeys.isChain(entry)) {
            // The chain resolver receives the bare name, with the chain:: prefix stripped.
            val chain = chainResolver(entry.removePrefix("chain::"))
            if (chain != null) return resolveChain(chain, visited)
            return StepLaunch.DEFAULT
        }

        // PIPELINE key
        val flow = pipelineResolver(entry)
        if (flow != null) return resolvePipeline(flow)

        return StepLaunch.DEFAULT
    }

    private fun resolvePipeline(flow: ChainFlow): StepLaunch {
        val firstStep = flow.stepNames.firstOrNull() ?: return StepLaunch.DEFAULT
        // A unit first step reads the flow's inline units. Any other first step goes straight to
        // variableResolver and is never resolved as a chain or pipeline.
        val value = if (ChainKeys.isUnit(firstStep)) {
            flow.inlineUnits()[firstStep]?.value()
        } else {
            variableResolver(firstStep)
        }
        return StepLaunch.parse(value)
    }

    private fun resolveChain(chain: ChainEntry, visited: MutableSet<String>): StepLaunch {
        // A chain already visited in this resolve call yields DEFAULT, which stops cycles such as
        // a chain whose first step names itself.
        if (!visited.add(chain.key)) return StepLaunch.DEFAULT
        val firstEntry = chain.stepNames.firstOrNull() ?: return StepLaunch.DEFAULT
        val inner = resolveReference(firstEntry, chain.units, visited)
        val stepEdit = chain.editAt(0, firstEntry)
        // The step-0 edit's flag can also set clearState
        return inner.copy(clearState = inner.clearState || stepEdit.flag == true)
    }
}
