/*
 * Provides one shared composable lambda that draws the plus icon from ConductorIcons at 12 dp,
 * coloured with the indigo foreground of the pill background tokens. It is built once at class
 * load and returned by getPlusIcon() on INSTANCE.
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

public final class PlusIconSlot {

    private static final Function2<Composer, Integer, Unit> plusIcon;
    static {
        plusIcon = (Function2) ComposableLambdaKt.composableLambdaInstance(618266741, false, (Function2<Composer, Integer, Unit>) (c, _changed) ->
                PlusIconContent(c, _changed));
    }

    public static final PlusIconSlot INSTANCE = new PlusIconSlot();

    private PlusIconSlot() {}

    public Function2<Composer, Integer, Unit> getPlusIcon() {
        return plusIcon;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 618266741, startOffset = 7209, endOffset = 7326)
    private static final Unit PlusIconContent(Composer $composer, int $changed) {
        // The body skips when ($changed & 3) == 2 and the composer permits; otherwise it draws the
        // icon.
        if (!$composer.shouldExecute((($changed & 3) != 2), ($changed & 1))) {
            $composer.skipToGroupEnd();
        } else {
            // Mask 18 sets bits 1 and 4, the positions of the two nulls, so those arguments take
            // defaults; 0x180 flags the constant 12f size as static.
            ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getPlus(), null, 12f, ConductorChromeTokens.PillBg.INSTANCE.getIndigoFg($composer, 6), null, $composer, (0x180 | IconDef.$stable), 18);
        }
        return Unit.INSTANCE;
    }
}
