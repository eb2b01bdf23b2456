/*
 * Provides one composable lambda with an empty body, created under a fixed key in the static
 * initializer. getNoOp() on INSTANCE always returns that same object.
 */
package app.ui.conductor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NoOpPanel {

    private static final Function2<Composer, Integer, Unit> noOp;
    static {
        // The key matches NoOpContent's FunctionKeyMeta key.
        noOp = (Function2) ComposableLambdaKt.composableLambdaInstance(1175906503, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                NoOpContent(c, _changed));
    }

    public static final NoOpPanel INSTANCE = new NoOpPanel();

    private NoOpPanel() {}

    public Function2<Composer, Integer, Unit> getNoOp() {
        return noOp;
    }

    @Composable
    @FunctionKeyMeta(key = 1175906503, startOffset = 1162, endOffset = 1164)
    private static final Unit NoOpContent(Composer $composer, int $changed) {
        // When bits 0-1 of $changed equal 2 and the composer permits, the group is skipped; either
        // branch emits nothing.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
