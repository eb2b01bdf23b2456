package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.JvmName;

/** The three listing sections, each with its label. */
public enum ListingSection {

    /**
     * The labels do not match the constant names: Pipelines shows "SCENARIOS" and Flows shows
     * "UNITS". Display code must use getLabel, not name().
     */
    Pipelines("SCENARIOS"),
    Flows("UNITS"),
    Chains("CHAINS");

    private final String label;
    private static final EnumEntries<ListingSection> entries = EnumEntriesKt.enumEntries(values());

    ListingSection(String label) {
        this.label = label;
    }

    /**
     * The JVM name of this getter is "a", so Java callers must call a().
     */
    @JvmName(name = "a")
    public final String getLabel() {
        return label;
    }

    public static EnumEntries<ListingSection> getEntries() {
        return entries;
    }
}
