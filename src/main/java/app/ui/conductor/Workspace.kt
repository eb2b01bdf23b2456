/*
 * Reads and writes the workspace's plain-text files: unit scripts, scenario and chain flow files,
 * the mock rules file and the Home pins. Flow files pass through parseFlow into FlowFile and back
 * through formatFlow, and each step's settings go through parseEdit and formatEdit, so a load
 * followed by a save keeps steps, watchers, mock picks and inline units. filesIn walks a directory
 * tree and pairs each file with its folder path relative to that directory, which loadUnits and
 * loadFlows carry into their results. Beyond the fixed paths under root, nothing is cached: every
 * load reads the disk again.
 */
package app.ui.conductor

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockRewrite
import ge.devtool.app.model.MockStream
import ge.devtool.app.model.MockStreamReply
import ge.devtool.app.model.MockStreamStep
import ge.devtool.app.model.NetworkMock
import java.io.File

/**
 * The workspace folder and its plain-text files:
 * - `units/[folder/]NAME.unit`: a unit's script, one command a line.
 * - `scenarios/[folder/]NAME.scenario` and `chains/[group/]NAME.chain`: one `step KEY [settings]`
 *   line per step, `watch UNIT [MAX_RUNS]` per watcher, `mock ID` per mock pick, and
 *   `inline NAME` followed by the unit's indented lines. A KEY or UNIT that holds spaces is written
 *   in double quotes: `watch "New watcher 2" 5`. A UNIT is its name, or `FOLDER/NAME` when units
 *   in other folders share that name: `watch "checkout/New watcher" 5`, `step unit::app/unlock`.
 * - `mocks.rules`: `rule ID` and `group ID NAME` blocks, and `active GROUP` lines.
 * - `home.pins`: the chains pinned to Home, one a line.
 *
 * Step settings are words: `when=prev_passed|prev_failed|any_failed|all_passed`, `fail=continue`,
 * `retries=N`, `delay=MS`, `clear=true|false`, and `off`.
 */
class Workspace(val root: File) {
    /**
     * These folders are not created here; saveFlow and saveUnit create the folders they need when
     * they write.
     */
    val unitsDir = File(root, "units")
    val scenariosDir = File(root, "scenarios")
    val chainsDir = File(root, "chains")
    private val mocksFile = File(root, "mocks.rules")
    private val pinsFile = File(root, "home.pins")

    /** A scenario or chain as its file holds it. */
    class FlowFile(
        val name: String,
        val folder: String?,
        val steps: List<String>,
        val edits: List<MockEdit>,
        val watchers: List<RunLimitOptions>,
        val mocks: Set<String>,
        val inline: Map<String, InlineUnitData>,
    )

    /**
     * withRefs runs on the whole list at once, because a unit's reference depends on whether units
     * in other folders share its name.
     */
    fun loadUnits(): List<WatcherEntry> = withRefs(filesIn(unitsDir, "unit").map { (folder, file) ->
        WatcherEntry(file.nameWithoutExtension, file.readText(), folder)
    })

    /**
     * The file name without its extension becomes the flow name, and the folder is null for files
     * directly under dir.
     */
    fun loadFlows(dir: File, ext: String): List<FlowFile> = filesIn(dir, ext).map { (folder, file) -> parseFlow(file.nameWithoutExtension, folder, file.readText()) }

    /**
     * A nested folder such as "app/login" resolves through File, so dir=chains, ext=chain,
     * name=Main, folder="app" gives chains/app/Main.chain.
     */
    fun fileOf(dir: File, ext: String, name: String, folder: String?): File =
        File(if (folder == null) dir else File(dir, folder), "$name.$ext")

    fun saveFlow(dir: File, ext: String, flow: FlowFile) {
        val file = fileOf(dir, ext, flow.name, flow.folder)
        // mkdirs is needed because a new folder may not exist yet; writeText then replaces the
        // whole file.
        file.parentFile.mkdirs()
        file.writeText(formatFlow(flow))
    }

    fun saveUnit(name: String, folder: String?, text: String) {
        val file = fileOf(unitsDir, "unit", name, folder)
        file.parentFile.mkdirs()
        file.writeText(text)
    }

    /**
     * A missing file gives an empty list, and blank lines and surrounding spaces are dropped.
     */
    fun loadPins(): List<String> = if (pinsFile.exists()) pinsFile.readLines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()

    fun savePins(pins: List<String>) {
        // Each pin is followed by a newline, so an empty list writes an empty file rather than
        // deleting it.
        pinsFile.writeText(pins.joinToString("") { "$it\n" })
    }

    /** Mock rules, groups and the groups active for the whole workspace. */
    class Mocks(val rules: List<NetworkMock>, val groups: List<MockGroup>, val active: Set<String>)

    /**
     * A missing rules file gives no rules, no groups and no active groups.
     */
    fun loadMocks(): Mocks = if (mocksFile.exists()) parseMocks(mocksFile.readText()) else Mocks(emptyList(), emptyList(), emptySet())

    /**
     * A missing dir gives an empty list. For example, units/checkout/pay.unit yields ("checkout",
     * file), while units/pay.unit has an empty relative path and yields (null, file).
     */
    private fun filesIn(dir: File, ext: String): List<Pair<String?, File>> {
        if (!dir.isDirectory) return emptyList()
        /**
         * Sorting by the full path string makes the order stable from run to run.
         */
        return dir.walkTopDown().filter { it.isFile && it.extension == ext }.sortedBy { it.path }.map { file ->
            val folder = file.parentFile.relativeTo(dir).path.replace(File.separatorChar, '/')
            (folder.ifEmpty { null }) to file
        }.toList()
    }

    /**
     * A unit gets a FOLDER/NAME reference only when it has a folder and some other unit shares its
     * name. With units/a/login.unit and units/b/login.unit, the references are "a/login" and
     * "b/login". A top-level login.unit keeps the bare "login", and so does a lone
     * units/x/pay.unit.
     */
    companion object {
        /** [units] with their references: the bare name, or `FOLDER/NAME` where other units share the name. */
        fun withRefs(units: List<WatcherEntry>): List<WatcherEntry> = units.map { u ->
            WatcherEntry(u.name, u.text, u.folder, if (u.folder != null && units.count { it.name == u.name } > 1) "${u.folder}/${u.name}" else u.name)
        }

        /**
         * Lines whose first word is unknown, or that have no argument after the keyword, are
         * skipped.
         */
        fun parseFlow(name: String, folder: String?, text: String): FlowFile {
            val steps = mutableListOf<String>()
            val edits = mutableListOf<MockEdit>()
            val watchers = mutableListOf<RunLimitOptions>()
            val mocks = linkedSetOf<String>()
            val inline = linkedMapOf<String, InlineUnitData>()
            // While inlineName is set, the loop is collecting the indented body of an inline
            // block.
            var inlineName: String? = null
            val inlineLines = mutableListOf<String>()
            // The body is stored under ChainKeys.INLINE + name with its common indentation
            // removed. A repeated name replaces the earlier body but keeps its first position in
            // the LinkedHashMap.
            fun closeInline() {
                inlineName?.let { inline[ChainKeys.INLINE + it] = InlineUnitData(ChainKeys.INLINE + it, inlineLines.joinToString("\n").trimIndent()) }
                inlineName = null
                inlineLines.clear()
            }
            for (line in text.lines()) {
                // Indented or blank lines belong to the open inline block, and the first
                // unindented line ends it.
                if (inlineName != null && (line.startsWith(" ") || line.startsWith("\t") || line.isBlank())) {
                    inlineLines += line
                    continue
                }
                closeInline()
                // A quoted token yields its text without the quotes, so `watch "New watcher 2" 5`
                // becomes [watch, New watcher 2, 5].
                val words = Regex("\"([^\"]*)\"|\\S+").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
                // A watch line with a missing or non-numeric run limit gets 5.
                when (words.firstOrNull()) {
                    "step" -> if (words.size > 1) {
                        // Steps and edits are appended together, so edits[i] always belongs to
                        // steps[i].
                        steps += words[1]
                        edits += parseEdit(words.drop(2))
                    }
                    "watch" -> if (words.size > 1) watchers += RunLimitOptions(words[1], words.getOrNull(2)?.toIntOrNull() ?: 5)
                    "mock" -> if (words.size > 1) mocks += words[1]
                    "inline" -> if (words.size > 1) inlineName = words[1]
                }
            }
            // This final call is needed for an inline block that runs to the end of the file.
            closeInline()
            return FlowFile(name, folder, steps, edits, watchers, mocks, inline)
        }

        /**
         * A word without '=' gets an empty value. A when= value must match a Status name once
         * upper-cased, or Status.valueOf throws IllegalArgumentException. A fail= value other than
         * continue means STOP, a non-numeric retries or delay means 0, and a clear= value other
         * than true or false means null.
         */
        fun parseEdit(words: List<String>): MockEdit {
            var edit = MockEdit()
            for (word in words) {
                val value = word.substringAfter('=', "")
                edit = when (word.substringBefore('=')) {
                    "when" -> edit.copy(runWhen = Status.valueOf(value.uppercase()))
                    "fail" -> edit.copy(onFail = if (value == "continue") FailureAction.CONTINUE else FailureAction.STOP)
                    "retries" -> edit.copy(retries = value.toIntOrNull() ?: 0)
                    "delay" -> edit.copy(retryDelay = value.toLongOrNull() ?: 0L)
                    "clear" -> edit.copy(flag = value.toBooleanStrictOrNull())
                    "off" -> edit.copy(active = false)
                    else -> edit
                }
            }
            return edit
        }

        /**
         * Only non-default settings are written, in a fixed order, so MockEdit() gives "", and
         * CONTINUE with 2 retries gives "fail=continue retries=2". These are the forms parseEdit
         * reads back.
         */
        fun formatEdit(edit: MockEdit): String = buildList {
            if (edit.runWhen != Status.ALWAYS) add("when=" + edit.runWhen.name.lowercase())
            if (edit.onFail == FailureAction.CONTINUE) add("fail=continue")
            if (edit.retries > 0) add("retries=${edit.retries}")
            if (edit.retryDelay > 0) add("delay=${edit.retryDelay}")
            edit.flag?.let { add("clear=$it") }
            if (!edit.active) add("off")
        }.joinToString(" ")

        /**
         * Sections are written in the order steps, watchers, mocks, inline units. A step with no
         * matching edit is written with default settings.
         */
        fun formatFlow(flow: FlowFile): String = buildString {
            flow.steps.forEachIndexed { i, step ->
                val settings = formatEdit(flow.edits.getOrElse(i) { MockEdit() })
                append("step ").append(quoted(step))
                if (settings.isNotEmpty()) append(' ').append(settings)
                append('\n')
            }
            // The run limit is always written, even when it equals the default 5.
            flow.watchers.forEach { append("watch ${quoted(it.id)} ${it.maxRuns}\n") }
            flow.mocks.forEach { append("mock $it\n") }
            flow.inline.values.forEach { unit ->
                append("inline ${unit.title()}\n")
                // Each body line is indented two spaces so parseFlow reads it back as part of the
                // inline block.
                unit.text.lines().forEach { append("  ").append(it).append('\n') }
            }
        }

        /** [name] as a flow file writes it: in double quotes when it holds spaces. */
        private fun quoted(name: String): String = if (name.any { it.isWhitespace() }) "\"$name\"" else name

        /**
         * An unindented `rule ID` or `group ID NAME…` line opens a block, and the indented `KEY
         * VALUE` lines beneath it collect per key in order. `active` lines add group ids, and
         * blank lines and `#` lines are skipped. Indented lines before any header are dropped,
         * because current is still null.
         */
        fun parseMocks(text: String): Mocks {
            val rules = mutableListOf<NetworkMock>()
            val groups = mutableListOf<MockGroup>()
            val active = linkedSetOf<String>()
            var current: MutableMap<String, MutableList<String>>? = null
            var head: List<String> = emptyList()
            fun close() {
                val fields = current ?: return
                fun one(key: String) = fields[key]?.firstOrNull()
                if (head[0] == "rule") {
                    // A step value is "DELAY DATA", so "500 hello" gives a delay of 500 and the
                    // data "hello". A non-numeric delay makes toLong throw NumberFormatException.
                    val steps = fields["step"].orEmpty().map { MockStreamStep(it.substringBefore(' ').toLong(), it.substringAfter(' ')) }
                    val replies = fields["reply"].orEmpty().map { MockStreamReply(it.substringBefore(' '), it.substringAfter(' ')) }
                    val kind = one("kind") ?: "http"
                    // A rewrite is built only when at least one of the two rewrite keys is
                    // present.
                    val rewrite = if (fields.containsKey("rewrite-request") || fields.containsKey("rewrite-response")) {
                        MockRewrite(fields["rewrite-request"].orEmpty(), fields["rewrite-response"].orEmpty())
                    } else null
                    // The defaults are: name falls back to the id, url to "*", method to GET and
                    // code to 200. A rule is disabled only by exactly "enabled false". A header
                    // line splits at its first colon, body lines are joined with newlines, and a
                    // bare `rewrite` or `closes` line counts by its presence alone.
                    rules += NetworkMock(
                        id = head[1],
                        name = one("name") ?: head[1],
                        urlPattern = one("url") ?: "*",
                        method = one("method") ?: "GET",
                        kind = kind,
                        isEnabled = one("enabled") != "false",
                        responseCode = one("code")?.toIntOrNull() ?: 200,
                        headers = fields["header"].orEmpty().associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() },
                        body = fields["body"].orEmpty().joinToString("\n"),
                        isRewrite = fields.containsKey("rewrite"),
                        rewrite = rewrite,
                        stream = if (kind == "sse" || kind == "websocket") MockStream(steps, replies, fields.containsKey("closes")) else null,
                    )
                } else {
                    // The group name is the rest of the header, or the id when that is empty.
                    // "rules a, b" splits into [a, "", b], and the filter leaves [a, b].
                    groups += MockGroup(head[1], head.drop(2).joinToString(" ").ifEmpty { head[1] }, fields["rules"].orEmpty().flatMap { it.split(' ', ',') }.filter { it.isNotEmpty() }, one("enabled") != "false")
                }
                current = null
            }
            for (line in text.lines()) {
                if (line.isBlank() || line.trimStart().startsWith("#")) continue
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    val trimmed = line.trim()
                    // The key is the first word and the value is the rest, or "" when the line is
                    // a single word, as with `closes`.
                    current?.getOrPut(trimmed.substringBefore(' ')) { mutableListOf() }?.add(trimmed.substringAfter(' ', ""))
                    continue
                }
                close()
                val words = line.trim().split(Regex("\\s+"))
                // One `active` line may list several group ids, and a rule or group header without
                // an id opens no block.
                when (words[0]) {
                    "rule", "group" -> if (words.size > 1) { head = words; current = linkedMapOf() }
                    "active" -> active += words.drop(1)
                }
            }
            // This final close is needed for a block that runs to the end of the file.
            close()
            return Mocks(rules, groups, active)
        }
    }
}
