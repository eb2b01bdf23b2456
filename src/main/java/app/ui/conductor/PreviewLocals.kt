/*
 * Supplies a composable content slot whose default, when nothing is provided, is an empty lambda
 * that emits nothing.
 */
package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** 提供可组合内容槽的 CompositionLocal。 */
object PreviewLocals {
    val localPreviewContent: ProvidableCompositionLocal<@Composable () -> Unit> =
        compositionLocalOf { { } }
}
