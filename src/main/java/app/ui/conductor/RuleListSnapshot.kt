package app.ui.conductor

import ge.devtool.app.model.NetworkMock

/**
 * Holds the rule list's values for a single read; mock lists and id sets are kept as given.
 */
class RuleListSnapshot(
    val networkMocks: List<NetworkMock>,
    val pickedIds: Set<String>,
    val missingIds: List<String>,
    val localIds: Set<String>,
    val highlightedId: String?,
    val noRules: Boolean,
)
