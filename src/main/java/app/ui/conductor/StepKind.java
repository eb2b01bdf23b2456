package app.ui.conductor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which of the four kinds of step this is. */
public enum StepKind {

    /**
     * Four constants, matching the type comment; adding one means updating code that covers every
     * kind.
     */
    Scenario,
    Unit,
    Inline,
    NestedChain;

    /**
     * Built once from values(), so it lists constants in declaration order.
     */
    private static final EnumEntries<StepKind> entries = EnumEntriesKt.enumEntries(values());
}
