/*
 * Keeps one SidePanelState built from 280, 200 and 560; every getDefaultState() call returns that
 * same object, so callers share it.
 */
package app.ui.conductor;

import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.SidePanelState;

/** Default `SidePanelState`: 280.dp, 200.dp and 560.dp. */
public final class SidePanelDefaults {

    private static final SidePanelState defaultState = new SidePanelState(280f, 200f, 560f);

    private SidePanelDefaults() {}

    public static final SidePanelState getDefaultState() {
        return defaultState;
    }
}
