/*
 * Exposes one shared composable lambda that draws nothing. It is built once at class load and
 * handed out by getNoOp() on INSTANCE, so callers get the same empty content object every time.
 */
package app.ui.conductor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NoOpSlot {

    private static final Function2<Composer, Integer, Unit> noOp;
    static {
        noOp = (Function2) ComposableLambdaKt.composableLambdaInstance(1788199779, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                NoOpContent(c, _changed));
    }

    public static final NoOpSlot INSTANCE = new NoOpSlot();

    private NoOpSlot() {}

    public Function2<Composer, Integer, Unit> getNoOp() {
        return noOp;
    }

    @Composable
    @FunctionKeyMeta(key = 1788199779, startOffset = 428, endOffset = 430)
    private static final Unit NoOpContent(Composer $composer, int $changed) {
        // The group is skipped only when $changed reports unchanged inputs (bits 0-1 equal 2) and
        // the composer allows it; otherwise the body runs and still emits nothing.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
