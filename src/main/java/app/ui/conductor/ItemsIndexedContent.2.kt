package app.ui.conductor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import kotlin.Unit

class ItemsIndexedContent(
    private val names: List<String>,
    private val flow: ChainFlow,
    private val controller: ScenarioController,
    private val title: String,
    private val selectedState: MutableState<String>,
    private val kind: ChainMode,
    private val onEdit: (String, String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val pending: MutableState<Pair<String, Int>?>,
    private val countState: MutableState<Int?>,
    private val listState: LazyListState,
    private val selectionState: MutableState<DragState?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    @Composable
    fun ItemContent(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        i: Int,
    ) {
        // A name is resolved either as a chain key or as a watcher, never both, so exactly one of
        // chain and unit can be non-null.
        val unitName = names[index]
        val isChain = ChainKeys.isChainKey(unitName)
        val chain = if (isChain) flow.chains()[unitName] else null
        val unit = if (!isChain) controller.findWatcher(unitName) else null
        val pair = flow.stepEdit(index, unitName)
        val step = controller.findStep(title, index, unitName)
        val stepMode = step?.mode() ?: ChainMode.DEFAULT
        val presetValue = step?.presetValue()
        // When the chain or watcher no longer exists, the raw name is shown as "(missing name)" so
        // the step stays visible and removable.
        val displayTitle = chain?.title()
            ?: unit?.name()
            ?: "(missing $unitName)"
        // Flags a step whose target could not be found, measured by the kind the key claims to be.
        val hasMissing = if (isChain) chain == null else unit == null
        val detail = chain?.detail() ?: unit?.detail()
        val query = readText(selectedState)
        // Items whose title does not match a non-blank search query are not shown.
        if (query.isBlank() || displayTitle.contains(readText(selectedState), ignoreCase = true)) {
            // Steps below read this formatted title for this step through LocalScenarioSteps.
            CompositionLocalProvider(
                LocalScenarioSteps.provides(TitleFormatter.format(controller, title, index, unitName)),
            ) {
                LazyItemContent(
                    index,
                    lazyItemScope,
                    step,
                    stepMode,
                    flow,
                    kind,
                    detail,
                    displayTitle,
                    hasMissing,
                    isChain,
                    pair,
                    presetValue,
                    onEdit,
                    title,
                    unitName,
                    onSelect,
                    controller,
                    pending,
                    countState,
                    listState,
                    selectionState,
                )
            }
        }
    }

    /**
     * The trailing Int is passed on as i and not otherwise used.
     */
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) = ItemContent(p1, p2, p3, p4)
}
