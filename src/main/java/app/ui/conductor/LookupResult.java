/*
 * Four lookup outcomes, READY, HIT, INELIGIBLE and MISSING; entries lists them in declaration
 * order.
 */
package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Outcome of a lookup. */
public enum LookupResult {

    READY,
    HIT,
    INELIGIBLE,
    MISSING;

    private static final EnumEntries<LookupResult> entries = EnumEntriesKt.enumEntries(values());
}
