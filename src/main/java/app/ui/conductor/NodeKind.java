/*
 * Three graph node kinds, Scenario, Unit and Launcher; entries holds them in declaration order.
 */
package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Kinds of graph node. */
public enum NodeKind {

    Scenario,
    Unit,
    Launcher;

    private static final EnumEntries<NodeKind> entries = EnumEntriesKt.enumEntries(values());
}
