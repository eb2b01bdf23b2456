// STAND-IN: this is not a phone. It stands in for the device a unit's commands run on, so that the
// conductor's own run logic can be used and tested without one. It keeps a "screen" of texts.
package ge.devtool.app.phone

/**
 * Performs a unit's commands one at a time. Each command that names a text puts it on the screen;
 * `visible("…")` is answered from the screen. Commands:
 * - `launchApp` starts the app, showing "Home"; `launchApp clearState` first empties the screen.
 * - `tapOn "T"`, `inputText "T"`, `show "T"`: put T on the screen.
 * - `assertVisible "T"`: fails unless T is on the screen.
 * - `back`: takes the newest text off the screen.
 * Any other command fails: the phone cannot perform it.
 *
 * [commandMillis] is how long each command takes.
 */
class Phone(private val commandMillis: Long = 0) {
    private val screen = ArrayList<String>()

    /** The texts on the screen, oldest first. */
    val texts: List<String> get() = synchronized(screen) { screen.toList() }

    fun visible(text: String): Boolean = synchronized(screen) { text in screen }

    /** Performs [command]; returns why it failed, or null when it was done. */
    fun perform(command: String): String? {
        if (commandMillis > 0) Thread.sleep(commandMillis)
        val line = command.trim()
        val name = line.substringBefore(' ')
        val text = Regex("\"([^\"]*)\"").find(line)?.groupValues?.get(1)
        synchronized(screen) {
            return when (name) {
                "launchApp" -> {
                    if (line.contains("clearState")) screen.clear()
                    screen.remove("Home")
                    screen.add("Home")
                    null
                }
                "tapOn", "inputText", "show" -> if (text == null) "$name needs a text in quotes" else { screen.add(text); null }
                "assertVisible" -> when {
                    text == null -> "assertVisible needs a text in quotes"
                    text in screen -> null
                    else -> "\"$text\" is not on the screen"
                }
                "back" -> { if (screen.isNotEmpty()) screen.removeAt(screen.lastIndex); null }
                else -> "The phone cannot perform \"$line\""
            }
        }
    }
}
