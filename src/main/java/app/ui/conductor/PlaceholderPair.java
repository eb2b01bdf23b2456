/*
 * Holds two shared composable lambdas, placeholder and placeholderAlt, that both draw
 * WatcherList.FolderIcon. Each is built once in a static initializer with its own key, which
 * matches the FunctionKeyMeta of its body, and is returned by a getter on INSTANCE, so callers
 * always get the same object for each slot.
 */
package app.ui.conductor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlaceholderPair {

    private static final Function2<Composer, Integer, Unit> placeholder;
    static {
        placeholder = (Function2) ComposableLambdaKt.composableLambdaInstance(989435498, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlaceholderContent(c, _changed));
    }

    public static final PlaceholderPair INSTANCE = new PlaceholderPair();

    private PlaceholderPair() {}

    public Function2<Composer, Integer, Unit> getPlaceholder() {
        return placeholder;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 989435498, startOffset = 1531, endOffset = 1554)
    private static final Unit PlaceholderContent(Composer $composer, int $changed) {
        // Bits 0-1 of $changed equal to 2 report unchanged inputs; only then may the composer skip
        // the group instead of drawing the icon.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            WatcherList.FolderIcon($composer, 0);
        }
        return Unit.INSTANCE;
    }

    private static final Function2<Composer, Integer, Unit> placeholderAlt;
    static {
        // This key differs from the one used for placeholder, so the two lambdas are distinct
        // objects even though their bodies draw the same icon.
        placeholderAlt = (Function2) ComposableLambdaKt.composableLambdaInstance(-1136095002, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlaceholderAltContent(c, _changed));
    }

    public Function2<Composer, Integer, Unit> getPlaceholderAlt() {
        return placeholderAlt;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1136095002, startOffset = 3158, endOffset = 3181)
    private static final Unit PlaceholderAltContent(Composer $composer, int $changed) {
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            // FolderIcon receives 0 as its changed flags, so no input is marked as known-unchanged
            // for it.
            WatcherList.FolderIcon($composer, 0);
        }
        return Unit.INSTANCE;
    }
}
