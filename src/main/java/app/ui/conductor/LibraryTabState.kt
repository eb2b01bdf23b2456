/*
 * Holds the library tab's chosen listing section, Pipelines at first, in Compose state that
 * setSection writes and getSection reads.
 */
package app.ui.conductor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

@Stable
class LibraryTabState : ToggleState() {

    /**
     * As snapshot state, a change here recomposes whatever read getSection.
     */
    private val selectedSection = mutableStateOf(ListingSection.Pipelines)

    fun getSection(): ListingSection {
        return selectedSection.value
    }

    fun setSection(section: ListingSection) {
        selectedSection.value = section
    }
}
