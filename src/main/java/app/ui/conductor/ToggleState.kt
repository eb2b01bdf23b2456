package app.ui.conductor

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Three independent per-group switch maps; each is replaced as a whole on change so Compose sees a
 * new value and recomposes readers.
 */
@Stable
open class ToggleState {
    var firstToggles by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set
    var secondToggles by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set
    var thirdToggles by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set

    // A key without an entry counts as enabled; only an explicit false disables it.
    fun isFirstEnabled(groupId: String): Boolean = firstToggles[groupId] != false
    fun isSecondEnabled(groupId: String): Boolean = secondToggles[groupId] != false
    fun isThirdEnabled(groupId: String): Boolean = thirdToggles[groupId] != false

    /**
     * Flips the effective state, so the first toggle of an unseen group stores false.
     */
    fun toggleFirst(groupId: String) {
        val enabled = isFirstEnabled(groupId)
        // Builds a new map rather than mutating, keeping the state write observable.
        firstToggles = firstToggles + (groupId to !enabled)
    }

    fun toggleSecond(groupId: String) {
        val enabled = isSecondEnabled(groupId)
        secondToggles = secondToggles + (groupId to !enabled)
    }

    fun toggleThird(groupId: String) {
        val enabled = isThirdEnabled(groupId)
        thirdToggles = thirdToggles + (groupId to !enabled)
    }

    // The top-level groups of the units tab use the first set, the chain groups the second.
    operator fun get(groupId: String): Boolean = isFirstEnabled(groupId)
    fun toggle(groupId: String) = toggleFirst(groupId)
    fun isExpanded(groupId: String): Boolean = isSecondEnabled(groupId)
}
