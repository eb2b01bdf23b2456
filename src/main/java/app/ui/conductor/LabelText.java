/*
 * Offers one shared composable lambda that takes a run count and shows PillBuilder.formatMaxRuns
 * of it as a caption in the mono caption style. The lambda is built once and served by getLabel()
 * on INSTANCE.
 */
package app.ui.conductor;

import ge.devtool.app.ui.chrome.ChromeWidgetsKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class LabelText {

    private static final Function3<Integer, Composer, Integer, Unit> label;
    static {
        label = (Function3) ComposableLambdaKt.composableLambdaInstance(1564091646, false, (Function3<Integer, Composer, Integer, Unit>) (countInRun, c, _changed) ->
                LabelContent(countInRun, c, _changed));
    }

    public static final LabelText INSTANCE = new LabelText();

    private LabelText() {}

    public Function3<Integer, Composer, Integer, Unit> getLabel() {
        return label;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1564091646, startOffset = 2948, endOffset = 3047)
    private static final Unit LabelContent(int countInRun, Composer $composer, int $changed) {
        int $dirty = $changed;
        if (($changed & 6) == 0) {
            // When the caller has not said whether countInRun changed (bits 1-2 clear), the
            // composer decides: 4 marks it changed, 2 unchanged.
            $dirty |= ($composer.changed(countInRun) ? 4 : 2);
        }
        // Mask 19 keeps bits 0, 1 and 4, and skipping needs exactly 18; for example, $dirty 2
        // gives 2, not 18, so the caption is redrawn.
        if (!$composer.shouldExecute((($dirty & 19) != 18), ($dirty & 1))) {
            $composer.skipToGroupEnd();
        } else {
            ChromeWidgetsKt.caption(PillBuilder.INSTANCE.formatMaxRuns(countInRun), ConductorChromeStyles.INSTANCE.getMonoCaptionStyle(), $composer, 0, 0);
        }
        return Unit.INSTANCE;
    }
}
