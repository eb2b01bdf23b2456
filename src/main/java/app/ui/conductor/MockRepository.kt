/*
 * Holds the mock list, the groups and the selection as read-only state flows. getInstance always
 * returns one shared instance whose lists start empty and whose selection starts as null.
 */
package app.ui.conductor

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MockRepository(
    val mocks: StateFlow<List<NetworkMock>>,
    val groups: StateFlow<List<MockGroup>>,
    val selected: StateFlow<Set<String>?>,
) {
    companion object {
        private val defaultInstance = MockRepository(
            MutableStateFlow(emptyList()),
            MutableStateFlow(emptyList()),
            MutableStateFlow<Set<String>?>(null)
        )

        fun getInstance(): MockRepository = defaultInstance
    }
}
