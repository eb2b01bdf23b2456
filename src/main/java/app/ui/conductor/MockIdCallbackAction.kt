/*
 * Binds a mock to an id callback, giving a no-argument action that passes the mock's id.
 */
package app.ui.conductor

import ge.devtool.app.model.NetworkMock

internal class MockIdCallbackAction(
    private val onId: (String) -> Unit,
    private val mock: NetworkMock,
) : () -> Unit {
    override fun invoke() = onId(mock.id)
}
