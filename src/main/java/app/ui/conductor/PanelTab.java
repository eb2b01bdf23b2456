package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which tab is active: contents or config. */
public enum PanelTab {

    /**
     * Declaration order fixes each constant's ordinal and its position in entries.
     */
    Contents,
    Config;

    /**
     * Built once from values(), so it lists constants in declaration order.
     */
    private static final EnumEntries<PanelTab> entries = EnumEntriesKt.enumEntries(values());
}
