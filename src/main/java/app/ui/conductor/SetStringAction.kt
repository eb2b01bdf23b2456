/*
 * Writes value into state only when it is non-null; a null value leaves state unchanged.
 */
package app.ui.conductor

import androidx.compose.runtime.MutableState

class SetStringAction(
    private val value: String?,
    private val state: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        value?.let { state.value = it }
    }
}
