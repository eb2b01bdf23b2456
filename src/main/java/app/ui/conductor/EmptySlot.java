/*
 * Supplies one shared composable lambda whose body emits no UI. It is created once in the static
 * initializer, and every getEmpty() call returns that same object.
 */
package app.ui.conductor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EmptySlot {

    private static final Function2<Composer, Integer, Unit> empty;
    static {
        empty = (Function2) ComposableLambdaKt.composableLambdaInstance(212242921, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                EmptyContent(c, _changed));
    }

    public static final EmptySlot INSTANCE = new EmptySlot();

    private EmptySlot() {}

    public Function2<Composer, Integer, Unit> getEmpty() {
        return empty;
    }

    @Composable
    @FunctionKeyMeta(key = 212242921, startOffset = 1433, endOffset = 1435)
    private static final Unit EmptyContent(Composer $composer, int $changed) {
        // ($changed & 3) == 2 signals unchanged inputs; if the composer then declines to execute,
        // the group is skipped, and otherwise the body still draws nothing.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
