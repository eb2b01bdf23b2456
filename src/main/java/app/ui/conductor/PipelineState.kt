package app.ui.conductor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

@Stable
class PipelineState : ToggleState() {

    /**
     * Backed by Compose state, so changing the section recomposes readers; it starts on Pipelines.
     */
    private val pipelineState = mutableStateOf(ListingSection.Pipelines)

    fun getPipeline(): ListingSection {
        return pipelineState.value
    }

    fun setPipeline(pipeline: ListingSection) {
        pipelineState.value = pipeline
    }
}
