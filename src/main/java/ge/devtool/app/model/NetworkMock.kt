package ge.devtool.app.model

/** What a rewrite rule changes on the way through: request and response edits, one per line. */
data class MockRewrite(val request: List<String>, val response: List<String>)

/** One frame a stream sends by itself, [delayMs] after the one before. */
data class MockStreamStep(val delayMs: Long, val data: String)

/** A frame a stream sends back when the app sends a message containing [match]. */
data class MockStreamReply(val match: String, val data: String)

/** A server-sent-events or websocket answer: timed frames, replies, and whether it closes at the end. */
data class MockStream(val steps: List<MockStreamStep>, val replies: List<MockStreamReply>, val closes: Boolean)

/**
 * One network mock rule: calls whose method and URL match are answered with [responseCode],
 * [headers] and [body], or with a [stream], or passed to the server and changed by [rewrite].
 */
data class NetworkMock(
    val id: String,
    val name: String,
    val urlPattern: String,
    val method: String = "GET",
    val kind: String = "http",
    val isEnabled: Boolean = true,
    val responseCode: Int = 200,
    val headers: Map<String, String> = emptyMap(),
    val body: String = "",
    val isRewrite: Boolean = false,
    val rewrite: MockRewrite? = null,
    val stream: MockStream? = null,
) {
    /**
     * These are the same two kinds for which parseMocks builds a stream.
     */
    val isStream: Boolean get() = kind == "sse" || kind == "websocket"

    /** Whether this rule answers [method] [url]: the pattern matches the URL, `*` standing for any text. */
    fun matches(method: String, url: String): Boolean {
        // The method is compared ignoring case, and a rule method of `*` accepts any method.
        if (!this.method.equals(method, ignoreCase = true) && this.method != "*") return false
        val pattern = urlPattern.split('*').joinToString(".*") { Regex.escape(it) }
        // matches() needs the whole URL to fit the pattern, not just part of it.
        return Regex(pattern).matches(url)
    }
}

/** A named set of rules switched on or off together. */
data class MockGroup(
    val id: String,
    val name: String,
    val mockIds: List<String>,
    val isEnabled: Boolean = true,
) {
    /** How many of this group's rules still exist in [mocks]. */
    fun liveRuleCount(mocks: List<NetworkMock>): Int = mocks.count { it.id in mockIds }
}

/**
 * A run's mock selection holds group ids and picked rules; a picked rule is stored as
 * `rule:<id>`, so the two kinds never collide.
 */
object MockSelection {
    private const val RULE = "rule:"

    /** The ids of the rules picked in [selection], in selection order. */
    fun rules(selection: Set<String>): List<String> =
        selection.filter { it.startsWith(RULE) }.map { it.removePrefix(RULE) }

    /** The selection key that picks or drops rule [id]. */
    fun toggle(id: String): String = RULE + id
}

/** One response as the rules panel shows it. */
data class MockPreviewResponse(val title: String, val code: Int, val headers: Map<String, String>, val body: String)

/** The texts of a rule's detail in the rules panel. */
object MockRulePreview {
    fun title(mock: NetworkMock): String = mock.name.ifBlank { "${mock.method.uppercase()} ${mock.urlPattern}" }

    fun matchLines(mock: NetworkMock): List<Pair<String, String>> = buildList {
        add("Method" to mock.method.uppercase())
        add("URL" to mock.urlPattern)
        // Kind is listed only when it is not http, and State only when the rule is muted.
        if (mock.kind != "http") add("Kind" to mock.kind)
        if (!mock.isEnabled) add("State" to "muted")
    }

    fun rewriteLines(rewrite: MockRewrite): List<Pair<String, String>> = buildList {
        if (rewrite.request.isNotEmpty()) add("Rewrites the request" to rewrite.request.joinToString("\n"))
        if (rewrite.response.isNotEmpty()) add("Rewrites the response" to rewrite.response.joinToString("\n"))
    }

    fun stepTitle(step: MockStreamStep): String = "Sends after ${step.delayMs} ms"

    fun replyTitle(reply: MockStreamReply): String = "Replies to a message containing \"${reply.match}\""

    fun endLine(mock: NetworkMock, stream: MockStream): String =
        if (stream.closes) "Then the ${mock.kind} stream closes" else "Then the ${mock.kind} stream stays open"

    fun responses(mock: NetworkMock): List<MockPreviewResponse> =
        listOf(MockPreviewResponse("Response", mock.responseCode, mock.headers, mock.body))

    /** The body as shown: line ends made plain and surrounding blank lines dropped. */
    fun responseBody(body: String): String = body.replace("\r\n", "\n").trim('\n', '\r')
}
