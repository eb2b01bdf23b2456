/*
 * Two chain kinds, Scenario and Chain; entries holds both in declaration order.
 */
package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Kind of chain. */
public enum ChainKind {

    Scenario,
    Chain;

    private static final EnumEntries<ChainKind> entries = EnumEntriesKt.enumEntries(values());
}
