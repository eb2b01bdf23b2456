/*
 * Pure helpers behind the mock list screen. They reconcile selected ids with the mocks that exist,
 * narrow the list by group selection or search text, label each mock's method, and build coloured
 * header and body previews for a response.
 */
package app.ui.conductor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockPreviewResponse
import ge.devtool.app.model.MockRulePreview
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import java.util.Locale

internal object MockListUtils {
    fun selectedMockIds(selected: Set<String>, mocks: List<NetworkMock>): Set<String> {
        val ids = MockSelection.rules(selected)
        // Result keeps mock-list order with no duplicates, and holds only ids that some mock
        // actually has.
        return mocks.mapNotNullTo(linkedSetOf()) { it.id.takeIf(ids::contains) }
    }

    fun missingRuleIds(mockIds: Set<String>, mocks: List<NetworkMock>): List<String> {
        val existing = mocks.mapTo(HashSet()) { it.id }
        // The reverse check: ids from the selection that match no mock, in the selection's order.
        return MockSelection.rules(mockIds).filterNot(existing::contains)
    }

    // Ids of grouped mocks whose groups are all absent from selectedGroups.
    fun mockIdsOutsideSelectedGroups(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        selectedGroups: Set<String>?,
    ): Set<String> {
        // A null selection applies no group filter, so nothing is excluded.
        if (selectedGroups == null) return emptySet()
        // Maps each mock id to every group that lists it, e.g. m1 in g1 and g2 gives m1 → [g1,
        // g2].
        val groupsByMock = groups
            .flatMap { group -> group.mockIds.map { mockId -> mockId to group.id } }
            .groupBy({ it.first }, { it.second })

        // A mock in no group has no map entry, so null == true is false and it is left out; with
        // selectedGroups {g3}, m1 above is kept, with {g2} it is not.
        return mocks.mapNotNullTo(HashSet()) { mock ->
            mock.id.takeIf { mockId -> groupsByMock[mockId]?.none(selectedGroups::contains) == true }
        }
    }

    fun filterMocksByQuery(mocks: List<NetworkMock>, query: String): List<NetworkMock> {
        val trimmed = query.trim()
        // A blank or whitespace-only query returns the input list itself, unfiltered.
        if (trimmed.isEmpty()) return mocks
        return mocks.filter { mock ->
            mock.name.contains(trimmed, ignoreCase = true) ||
                mock.urlPattern.contains(trimmed, ignoreCase = true) ||
                mock.method.contains(trimmed, ignoreCase = true)
        }
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the device language.
     */
    fun methodLabel(mock: NetworkMock): String = when (mock.kind) {
        "sse" -> "SSE"
        "websocket" -> "WS"
        else -> mock.method.uppercase(Locale.ROOT)
    }

    fun buildHeadersPreview(response: MockPreviewResponse, colors: PreviewColors): AnnotatedString = buildAnnotatedString {
        response.headers.entries.forEachIndexed { index, (key, value) ->
            if (index > 0) append('\n')
            withStyle(SpanStyle(color = colors.key)) { append(key) }
            withStyle(SpanStyle(color = colors.punct)) { append(": ") }
            withStyle(SpanStyle(color = colors.string)) { append(value) }
        }
        if (response.body.isNotBlank()) {
            // The blank-line separator is added only when headers were written, so a body-only
            // preview starts at its first character.
            if (length > 0) append("\n\n")
            append(buildBodyPreview(response.body, colors))
        }
    }

    fun buildBodyPreview(body: String, colors: PreviewColors): AnnotatedString {
        val clean = MockRulePreview.responseBody(body)
        // Only text whose first non-whitespace character is { or [ goes to highlight; anything
        // else, including an empty body, stays plain.
        return if (clean.trimStart().firstOrNull() in listOf('{', '[')) highlight(clean, colors) else AnnotatedString(clean)
    }
}
