/*
 * Holds two shared composable lambdas used as slot content: placeholder draws
 * WatcherList.FolderIcon, and iconSample draws the sample icon from ConductorIcons in indigo. Each
 * is built once when the class loads and returned unchanged by its getter on INSTANCE, so repeated
 * calls hand Compose the same object. Both bodies skip their group when the caller reports
 * unchanged inputs and the composer allows it.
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

/** Composable content lambdas: a placeholder and a small sample icon. */
public final class IconSlots {

    private static final Function2<Composer, Integer, Unit> placeholder;
    static {
        // The key passed here matches the FunctionKeyMeta key on PlaceholderContent.
        placeholder = (Function2) ComposableLambdaKt.composableLambdaInstance(258693451, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlaceholderContent(c, _changed));
    }

    public static final IconSlots INSTANCE = new IconSlots();

    private IconSlots() {}

    public Function2<Composer, Integer, Unit> getPlaceholder() {
        return placeholder;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 258693451, startOffset = 1558, endOffset = 1581)
    private static final Unit PlaceholderContent(Composer $composer, int $changed) {
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            WatcherList.FolderIcon($composer, 0);
        }
        return Unit.INSTANCE;
    }

    private static final Function2<Composer, Integer, Unit> iconSample;
    static {
        iconSample = (Function2) ComposableLambdaKt.composableLambdaInstance(544952795, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                IconSampleContent(c, _changed));
    }

    public Function2<Composer, Integer, Unit> getIconSample() {
        return iconSample;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 544952795, startOffset = 2400, endOffset = 2481)
    private static final Unit IconSampleContent(Composer $composer, int $changed) {
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            // Size is 12f dp and the colour is the indigo token read through the composer. Mask 18
            // sets bits 1 and 4, the positions of the two nulls, so those arguments take their
            // defaults, and 0x180 flags the constant size argument as static.
            ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getSample(), null, 12f, ConductorChromeTokens.INSTANCE.getIndigo($composer, 6), null, $composer, (0x180 | IconDef.$stable), 18);
        }
        return Unit.INSTANCE;
    }
}
