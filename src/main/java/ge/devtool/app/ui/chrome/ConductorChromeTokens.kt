/*
 * Holds the conductor's fixed palette, corner shapes and text helpers that the chrome widgets draw
 * with. Each colour is a getter marked @Composable that returns a constant, so colours can only be
 * read from composable code, while the shapes are ordinary values usable anywhere. tightTextStyle
 * builds the trimmed label style the widgets hand to Text, runningColor names the colour for work
 * in progress, and uiId attaches a test tag that test matchers such as onNodeWithTag and
 * hasTestTag look up.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The conductor's dark palette and shapes. Colours are read in composition. */
object ConductorChromeTokens {
    /**
     * Each getter builds the same Color on every read; the JvmName annotations set the getter's
     * name on the JVM side explicitly.
     */
    @get:JvmName("getText") val text: Color @Composable get() = Color(0xFFE6E8EE)
    @get:JvmName("getTextDim") val textDim: Color @Composable get() = Color(0xFFC2C6D0)
    @get:JvmName("getTextMuted") val textMuted: Color @Composable get() = Color(0xFF9198A6)
    @get:JvmName("getTextFaint") val textFaint: Color @Composable get() = Color(0xFF6B7280)
    @get:JvmName("getBg0") val bg0: Color @Composable get() = Color(0xFF0F1115)
    @get:JvmName("getBg1") val bg1: Color @Composable get() = Color(0xFF15181E)
    @get:JvmName("getBg2") val bg2: Color @Composable get() = Color(0xFF1C2028)
    @get:JvmName("getBg3") val bg3: Color @Composable get() = Color(0xFF252A34)
    @get:JvmName("getBg4") val bg4: Color @Composable get() = Color(0xFF313744)
    @get:JvmName("getBorder") val border: Color @Composable get() = Color(0xFF2E3440)
    @get:JvmName("getBorderStrong") val borderStrong: Color @Composable get() = Color(0xFF485063)
    @get:JvmName("getLine2") val line2: Color @Composable get() = Color(0xFF3A4150)
    @get:JvmName("getIndigo") val indigo: Color @Composable get() = Color(0xFF7C83F7)
    @get:JvmName("getTeal") val teal: Color @Composable get() = Color(0xFF2DD4BF)
    @get:JvmName("getPass") val pass: Color @Composable get() = Color(0xFF4ADE80)
    @get:JvmName("getFail") val fail: Color @Composable get() = Color(0xFFF87171)
    @get:JvmName("getWarn") val warn: Color @Composable get() = Color(0xFFFBBF24)
    @get:JvmName("getAccentBg") val accentBg: Color @Composable get() = Color(0xFF23264A)
    @get:JvmName("getAccentBorder") val accentBorder: Color @Composable get() = Color(0xFF4B4F9E)
    @get:JvmName("getScenarioBg") val scenarioBg: Color @Composable get() = Color(0xFF202347)
    @get:JvmName("getAmberBg") val AmberBg: Color @Composable get() = Color(0xFF3A2E12)
    @get:JvmName("getRedBg") val redBg: Color @Composable get() = Color(0xFF3B1D22)
    @get:JvmName("getRedBorder") val redBorder: Color @Composable get() = Color(0xFF7F2E36)
    @get:JvmName("getPanelSurface") val panelSurface: Color @Composable get() = Color(0xFF181B22)
    @get:JvmName("getPanelBorder") val panelBorder: Color @Composable get() = Color(0xFF303644)

    /**
     * Three corner radii: 11dp for chips and pills, 6dp for buttons, inputs and the collapse
     * button, 8dp for inset cards.
     */
    val chipShape: Shape = RoundedCornerShape(11.dp)
    val ButtonShape: Shape = RoundedCornerShape(6.dp)
    val PanelShape: Shape = RoundedCornerShape(8.dp)

    /** Whether the translucent glass look is on; the conductor draws solid fills. */
    @Composable
    fun isGlass(): Boolean = false

    /** Pill fills: a neutral grey and the indigo pair used for counts and badges. */
    object PillBg {
        /**
         * PillBg.indigo is the pill fill and indigoFg the text drawn on it; neither is the outer
         * indigo accent, despite the shared getter name on a different object.
         */
        @get:JvmName("getNeutral") val neutral: Color @Composable get() = Color(0xFF2A2F3A)
        @get:JvmName("getIndigo") val indigo: Color @Composable get() = Color(0xFF2F3370)
        @get:JvmName("getIndigoFg") val indigoFg: Color @Composable get() = Color(0xFFB4B8FF)
    }
}

/** Translucent washes for the glass look. */
object GlassFills {
    /**
     * Like the palette, a composable getter returning a constant colour; isGlass reports false, so
     * the glass look this wash belongs to is off.
     */
    val wash: Color @Composable get() = Color(0x1AFFFFFF)
}

/** A text style with line padding trimmed, so small labels sit tight in their rows. */
fun tightTextStyle(
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = 0.sp,
    fontFamily: FontFamily? = null,
): TextStyle = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    letterSpacing = letterSpacing,
    fontFamily = fontFamily,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** The colour of something that is running now. */
@Composable
fun runningColor(): Color = ConductorChromeTokens.indigo

/** Tags a node with an id that tests and tools can find it by. */
fun Modifier.uiId(id: String): Modifier = this.testTag(id)
