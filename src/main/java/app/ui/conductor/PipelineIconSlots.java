/*
 * Holds three shared composable lambdas for slot content: placeholder and placeholderAlt both draw
 * WatcherList.FolderIcon, and pipelineIcon draws the pipeline icon from ConductorIcons at 12 dp in
 * the indigo token colour. Each is created once in its own static initializer, under a key that
 * matches its body's FunctionKeyMeta, and is returned by a getter on INSTANCE. The two
 * placeholders render the same icon but are separate objects with different keys.
 */
package app.ui.conductor;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Composable content lambdas: two placeholders and a small pipeline icon. */
public final class PipelineIconSlots {

    private static final Function2<Composer, Integer, Unit> placeholder;
    static {
        placeholder = (Function2) ComposableLambdaKt.composableLambdaInstance(1429092075, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlaceholderContent(c, _changed));
    }

    public static final PipelineIconSlots INSTANCE = new PipelineIconSlots();

    private PipelineIconSlots() {}

    public Function2<Composer, Integer, Unit> getPlaceholder() {
        return placeholder;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1429092075, startOffset = 1609, endOffset = 1632)
    private static final Unit PlaceholderContent(Composer $composer, int $changed) {
        // The body skips only when ($changed & 3) == 2, meaning inputs are unchanged, and the
        // composer agrees; otherwise it draws the folder icon with changed flags 0.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            WatcherList.FolderIcon($composer, 0);
        }
        return Unit.INSTANCE;
    }

    private static final Function2<Composer, Integer, Unit> placeholderAlt;
    static {
        placeholderAlt = (Function2) ComposableLambdaKt.composableLambdaInstance(-984723456, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlaceholderAltContent(c, _changed));
    }

    public Function2<Composer, Integer, Unit> getPlaceholderAlt() {
        return placeholderAlt;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -984723456, startOffset = 2711, endOffset = 2734)
    private static final Unit PlaceholderAltContent(Composer $composer, int $changed) {
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            // This body is the same as PlaceholderContent's; only the key differs.
            WatcherList.FolderIcon($composer, 0);
        }
        return Unit.INSTANCE;
    }

    private static final Function2<Composer, Integer, Unit> pipelineIcon;
    static {
        pipelineIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(2061181818, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PipelineIconContent(c, _changed));
    }

    public Function2<Composer, Integer, Unit> getPipelineIcon() {
        return pipelineIcon;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 2061181818, startOffset = 3539, endOffset = 3623)
    private static final Unit PipelineIconContent(Composer $composer, int $changed) {
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            // Size is 12f dp and the colour is indigo read via the composer. Mask 18 sets bits 1
            // and 4, so the two nulls at those positions take defaults, and 0x180 marks the
            // constant size argument as static.
            ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getPipeline(), null, 12f, ConductorChromeTokens.INSTANCE.getIndigo($composer, 6), null, $composer, (0x180 | IconDef.$stable), 18);
        }
        return Unit.INSTANCE;
    }
}
