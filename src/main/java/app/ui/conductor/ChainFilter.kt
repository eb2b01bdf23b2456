/*
 * Splits a set of names into plain names, derived keys, and chain names with the chain prefix
 * removed.
 */
package app.ui.conductor

class ChainFilter(
    names: Set<String>
) {
    internal val nonChainNames = names
        .filter { !ChainKeys.isSpecial(it) && !ChainKeys.isChainName(it) }
        .toSet()

    internal val keys = names
        .mapNotNullTo(HashSet()) { ChainKeys.keyOf(it) }

    internal val chainNames = names
        .filter { ChainKeys.isChainName(it) }
        .map { it.removePrefix("chain::") }
        .toSet()
}
