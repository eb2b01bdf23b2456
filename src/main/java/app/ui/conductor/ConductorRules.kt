package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.StatusTone
import java.util.Locale

/** Durations as the rows show them: "850ms", "4.2s", "2m 05s". */
object DurationFormat {
    /**
     * 999 gives "999ms", 1000 gives "1.0s", and 125_000 gives "2m 05s". Rounding makes 59_999
     * "60.0s". Locale.ROOT keeps '.' as the decimal mark.
     */
    fun format(ms: Long): String = when {
        ms < 1000 -> "${ms}ms"
        ms < 60_000 -> String.format(Locale.ROOT, "%.1fs", ms / 1000.0)
        else -> String.format(Locale.ROOT, "%dm %02ds", ms / 60_000, (ms % 60_000) / 1000)
    }
}

/** Reads a unit's script: whether it launches the app, clears its state, and what a watcher watches. */
object LaunchParser {
    /**
     * MULTILINE lets ^ and $ match on each line. \b keeps "launchAppX" from matching. Group 1 is
     * the rest of the line.
     */
    private val launch = Regex("""^\s*launchApp\b(.*)$""", RegexOption.MULTILINE)
    /**
     * Not multiline, so it must match at the very start; callers trim leading whitespace first.
     */
    private val watcherIf = Regex("""^\s*if\s*\(\s*visible\(\s*"([^"]*)"\s*\)\s*\)\s*\{""")

    fun isLaunch(script: String): Boolean = launch.containsMatchIn(script)

    /**
     * A plain substring test on the rest of any launchApp line, so "clearState" anywhere after it
     * on that line counts.
     */
    fun clearsState(script: String): Boolean = launch.findAll(script).any { it.groupValues[1].contains("clearState") }

    /** The text a watcher script `if (visible("…")) { … }` waits for, or null if it is no watcher. */
    fun watchedText(script: String): String? = watcherIf.find(script.trimStart())?.groupValues?.get(1)

    /** The commands inside the watcher's braces. */
    fun watcherBody(script: String): List<String> {
        val text = script.trimStart()
        val open = text.indexOf('{')
        // The body runs from the first '{' to the first '}' after it, so a nested block ends it
        // early.
        val close = text.indexOf('}', open + 1)
        if (open < 0 || close < 0) return emptyList()
        return text.substring(open + 1, close).lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** How many commands follow the watcher's closing brace; a watcher ignores them. */
    fun commandsAfterIf(script: String): Int {
        val text = script.trimStart()
        // A script not in watcher form counts 0.
        if (watchedText(text) == null) return 0
        val close = text.indexOf('}', text.indexOf('{') + 1)
        if (close < 0) return 0
        // Counts the non-blank lines after the first '}', including any text on the brace's own
        // line.
        return text.substring(close + 1).lines().count { it.isNotBlank() }
    }
}

/** A unit or scenario name: letters, digits, '_', '-' and '.', not blank. */
object StepNames {
    /**
     * matches needs the whole name to fit, and + rules out an empty name.
     */
    private val valid = Regex("""[A-Za-z0-9_.\-]+""")
    fun isValid(name: String): Boolean = valid.matches(name)
}

/** Key of a chain row in the run's metadata: its position and step. */
object ItemIdFormatter {
    /**
     * The index keeps rows apart when one step appears twice: "2:login" and "5:login".
     */
    fun itemId(index: Int, name: String): String = "$index:$name"
}

object SelectionChecks {
    /** True when there is something selected and every id is known (non-blank). */
    fun allReady(ids: List<String>): Boolean = ids.isNotEmpty() && ids.all { it.isNotBlank() }
}

/** A chain's duration: while it runs, up to now. */
object ChainTimingCalc {
    fun timing(running: Boolean, startedAt: Long, endedAt: Long): Long = elapsedMillis(running, startedAt, endedAt)
}

/** Elapsed time of a step or run; a running one counts to now, one never started is 0. */
fun elapsedMillis(running: Boolean, startedAt: Long, endedAt: Long): Long = when {
    // A start of 0 or less means it never started.
    startedAt <= 0L -> 0L
    // Counts against the wall clock, so the value only moves when it is read again.
    running -> System.currentTimeMillis() - startedAt
    // An end before the start, such as an end still at 0, gives 0 and never a negative duration.
    endedAt >= startedAt -> endedAt - startedAt
    else -> 0L
}

/** The tones of run states in the library lists. */
object ChainPositionMapper {
    fun toneOf(mode: ChainMode): StatusTone = when (mode) {
        ChainMode.Idle -> StatusTone.Off
        ChainMode.Running -> StatusTone.Running
        ChainMode.Passed -> StatusTone.Pass
        ChainMode.Failed -> StatusTone.Fail
        ChainMode.Skipped -> StatusTone.Skipped
    }
}

/** Watcher hit lines and hit counts, as the runs left them. */
object WatcherHits {
    /** The watcher hit lines under step [index] of [owner]'s last run. */
    fun hitLines(browser: BrowserState, owner: String, index: Int, key: String): List<ScenarioStep> = browser.hitLines(owner, index)

    /** Hits of each watcher of scenario [owner] in its last run. */
    fun ofScenario(browser: BrowserState, owner: String): Map<String, Int> = browser.watcherHits(owner)

    /** Hits of each watcher of the chain at [path] in its last run. */
    fun ofChainAt(browser: BrowserState, path: String): Map<String, Int> = browser.watcherHits(browser.chainAt(path)?.name() ?: path)
}

/** Opening a scenario or chain from its card. */
object PathNavigator {
    fun navigatorFor(browser: BrowserState, scenario: String): () -> Unit = { browser.open(scenario) }
    /**
     * Does nothing when no chain sits at [path].
     */
    fun actionFor(browser: BrowserState, path: String): () -> Unit = { browser.chainAt(path)?.let { browser.open(ChainKeys.CHAIN + it.name()) } }
}

/** A watcher hit line under a step: the watcher, whether it ran, failed or was capped, and how long. */
data class ScenarioStep(val name: String, val capped: Boolean, val error: String?, val durationMs: Long?)

/** Loading a unit as a watcher: ready with what it watches, or ineligible with the reason. */
sealed class LoadState {
    data class ReadyState(val trigger: String, val problem: String?) : LoadState()
    data class IneligibleState(val reason: String) : LoadState()

    companion object {
        /**
         * A script of the form `if (visible("…")) { … }` is ready; any other is ineligible, unless
         * [assumeEligible], when it is taken as ready with its first line as what it watches.
         */
        fun of(id: String, name: String, script: String?, assumeEligible: Boolean): LoadState {
            val text = script.orEmpty()
            val watched = LaunchParser.watchedText(text)
            if (watched != null) {
                // A ready watcher reads like `visible "Allow"`; the problem is whatever
                // formatIgnoredCommands makes of the count of ignored commands.
                return ReadyState("visible \"$watched\"", PillBuilder.formatIgnoredCommands(LaunchParser.commandsAfterIf(text)))
            }
            // A null or empty script gives an empty trigger.
            if (assumeEligible) return ReadyState(text.lineSequence().firstOrNull().orEmpty().trim(), null)
            return IneligibleState("$name does not start with if (visible(\"…\")) { … }")
        }
    }
}

object WatchStatus {
    /**
     * associate keeps the last entry when two share an id.
     */
    fun toStateMap(entries: List<WatcherEntry>): Map<String, LoadState> =
        entries.associate { it.id to LoadState.of(it.id, it.name, it.trigger, assumeEligible = false) }
}

/** A row menu's entries. */
sealed class MenuEntry {
    class ActionItem(val label: String, val icon: IconDef, val danger: Boolean = false, val onClick: () -> Unit) : MenuEntry()
}

/** Extra content at the end of a chain header's title row; none by default. */
val LocalChainHeaderAction = staticCompositionLocalOf<@Composable () -> Unit> { {} }

/** The arguments of a scenario details header. */
class HeaderParams(val flowId: String, val path: String, val name: String, val onProviderChange: (String) -> Unit)

/** How scenario details draw their header; by default they add nothing to the watcher strip. */
class DetailSlots(private val header: @Composable (HeaderParams) -> Unit) {
    fun header(): @Composable (HeaderParams) -> Unit = header
}

/** A preview drawn in a home pane's header, or [None]. */
open class PreviewSlot(private val content: @Composable (Any) -> Unit) {
    fun content(): @Composable (Any) -> Unit = content

    object None : PreviewSlot({})
}

object ProvidedLocals {
    val local = compositionLocalOf<PreviewSlot> { PreviewSlot.None }
    /**
     * By default the header draws nothing.
     */
    private val slots = compositionLocalOf { DetailSlots { } }
    fun localSlots() = slots
}

/** The colours of highlighted JSON. */
class PreviewColors(val key: Color, val string: Color, val number: Color, val punct: Color, val plain: Color)

@Composable
fun jsonHighlighter(): PreviewColors = PreviewColors(
    key = ConductorChromeTokens.indigo,
    string = ConductorChromeTokens.teal,
    number = ConductorChromeTokens.warn,
    punct = ConductorChromeTokens.textMuted,
    plain = ConductorChromeTokens.text,
)

/** Colours a JSON text: keys, strings, numbers and literals, and punctuation. */
fun highlight(text: String, colors: PreviewColors): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c == '"' -> {
                var j = i + 1
                // A backslash skips the next character, so \" does not end the string. An
                // unterminated string runs to the end of the text.
                while (j < text.length && text[j] != '"') j += if (text[j] == '\\') 2 else 1
                // j can pass the end after a trailing backslash, so end is clamped to the text's
                // length.
                val end = minOf(j + 1, text.length)
                var k = end
                // A string is a key when only whitespace separates it from a ':'.
                while (k < text.length && text[k].isWhitespace()) k++
                val isKey = k < text.length && text[k] == ':'
                withStyle(SpanStyle(color = if (isKey) colors.key else colors.string)) { append(text, i, end) }
                i = end
            }
            c in "{}[]:," -> { withStyle(SpanStyle(color = colors.punct)) { append(c) }; i++ }
            // Letters start a run too, so true, false and null take the number colour.
            c.isDigit() || c == '-' || c.isLetter() -> {
                var j = i
                // A run continues over letters, digits, '.', '-' and '+', so "-1.5e+3" is coloured
                // as one token.
                while (j < text.length && (text[j].isLetterOrDigit() || text[j] in ".-+")) j++
                withStyle(SpanStyle(color = colors.number)) { append(text, i, j) }
                i = j
            }
            else -> { withStyle(SpanStyle(color = colors.plain)) { append(c) }; i++ }
        }
    }
}

/** A step card's look: dragged ([isCurrent]) and its offset, an open panel, hovered. */
data class StepCardStyle(val isCurrent: Boolean, val offsetY: Int, val isFocused: Boolean, val isDone: Boolean)

/** The rows of a pick menu: the names on offer, and what picking does. */
class PickerMenu(
    val options: List<String>,
    val onPick: () -> Unit,
    val onChoose: (String) -> Unit,
    val isKnown: (String) -> Boolean = { true },
)

/** The units a scenario step can be replaced with. */
object ChainMenuFactory {
    // Every workspace unit is offered by its ref.
    fun options(browser: BrowserState, scenario: String): List<String> = browser.entries.map { it.ref }

    fun menu(browser: BrowserState, options: List<String>, onPick: () -> Unit, onChoose: (String) -> Unit): PickerMenu =
        PickerMenu(options, onPick, onChoose) { name -> browser.watcher(name) != null }
}
