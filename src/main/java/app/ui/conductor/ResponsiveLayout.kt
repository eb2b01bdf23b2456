/*
 * Places caller-supplied leading content, a center column and trailing actions, and moves the
 * actions depending on the width available. BoxWithConstraints measures the width to pick a
 * compact mode. Wide layouts keep the actions at the end of the top row. Compact layouts wrap them
 * into a right-aligned row below. The caller's modifier applies only to the center column.
 */
package app.ui.conductor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── 响应式布局组件 ──────────────────────────────────────────────

private val CompactWidthThreshold = 480.dp

/**
 * 响应式三段式布局：
 * - 上段：左侧内容 + 右侧动作按钮
 * - 下段（窄屏）：动作按钮换行至下方
 */
@Composable
fun ResponsiveContent(
    modifier: Modifier,
    leading: @Composable RowScope.(isCompact: Boolean) -> Unit,
    center: @Composable ColumnScope.() -> Unit,
    trailing: @Composable (isCompact: Boolean) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Strict less-than: a 400 dp slot is compact, while exactly 480 dp is not.
        val isCompact = maxWidth < CompactWidthThreshold
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // 上段：左侧 + 中间 + 横向按钮
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leading receives the compact flag so it can adapt its own size.
                leading(isCompact)
                // weight(1f) gives the center whatever width leading and trailing leave, so long
                // center content shrinks instead of pushing the actions off screen.
                Column(
                    modifier = modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    content = center
                )
                // This branch and the one below are mutually exclusive, so trailing is composed
                // exactly once per layout.
                if (!isCompact) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        trailing(false)
                    }
                }
            }

            // 下段：窄屏时按钮换行
            if (isCompact) {
                // FlowRow moves buttons to further lines when one line cannot hold them.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    trailing(true)
                }
            }
        }
    }
}
