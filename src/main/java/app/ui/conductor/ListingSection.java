/*
 * Three listing sections whose labels differ from their constant names: Pipelines shows SCENARIOS,
 * Flows shows UNITS and Chains shows CHAINS. getEntries returns them in declaration order.
 */
package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The three listing sections, each with its label. */
public enum ListingSection {

    Pipelines("SCENARIOS"),
    Flows("UNITS"),
    Chains("CHAINS");

    private final String label;
    private static final EnumEntries<ListingSection> entries = EnumEntriesKt.enumEntries(values());

    ListingSection(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries<ListingSection> getEntries() {
        return entries;
    }
}
