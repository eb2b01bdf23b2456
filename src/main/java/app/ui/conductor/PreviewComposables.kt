/*
 * Holds two composable lambdas that render a Status label and a retry count description as Text in
 * monoLabelStyle.
 */
package app.ui.conductor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 标签文本的可组合 lambda：enumLabelContent 和 intLabelContent。 */
object PreviewComposables {
    val enumLabelContent: @Composable (Status) -> Unit = { status ->
        Text(text = labelFor(status), style = monoLabelStyle())
    }
    val intLabelContent: @Composable (Int) -> Unit = { count ->
        Text(text = describeRetries(count), style = monoLabelStyle())
    }
}
