/*
 * Declares the icon set as IconDef values naming PNG resources and draws them as tinted Image
 * composables. Each IconDef loads its bitmap from the classpath on first use and keeps it, so an
 * icon costs nothing until first drawn and a missing file fails only then. Icon is the base
 * drawer; ActionIcon, IconButton and the button helpers wrap it in a clipped, clickable box that
 * carries the description, keeping the inner image out of semantics.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One icon: a small white image under resources/icons, tinted when drawn. */
class IconDef(val name: String) {
    /**
     * lazy loads on the first read and reuses the bitmap afterwards; in its default synchronized
     * mode two threads reading at once still load the file only once. A missing resource throws
     * IllegalStateException through error, naming the path.
     */
    internal val bitmap: ImageBitmap by lazy {
        val stream = IconDef::class.java.getResourceAsStream("/icons/$name.png")
            ?: error("Missing icon resource icons/$name.png")
        // use closes the stream after decoding, also when loadImageBitmap throws.
        stream.use { loadImageBitmap(it) }
    }
}

/** The conductor's icon set. */
object ConductorIcons {
    /**
     * Creating these only records names; no file is read until an icon's bitmap is first drawn.
     */
    val play = IconDef("play")
    val close = IconDef("close")
    val search = IconDef("search")
    val edit = IconDef("edit")
    val chevron = IconDef("chevron")
    val Clock = IconDef("clock")
    val trash = IconDef("trash")
    val settings = IconDef("settings")
    val refresh = IconDef("refresh")
    val plus = IconDef("plus")
    val info = IconDef("info")
    val folder = IconDef("folder")
    val eye = IconDef("eye")
    val check = IconDef("check")
    val bolt = IconDef("bolt")
    val Pin = IconDef("pin")
    val Unpin = IconDef("unpin")
    val sample = IconDef("sample")
    val pipeline = IconDef("pipeline")
    /**
     * group and chain are private and reached only through groupIcon and chainIcon.
     */
    private val group = IconDef("group")
    private val chain = IconDef("chain")

    fun groupIcon(): IconDef = group
    fun chainIcon(): IconDef = chain
}

/** Draws [icon] at [size] in [tint]; a null [contentDescription] leaves it out of semantics. */
@JvmName("Icon_PP81a7o")
@Composable
fun Icon(
    icon: IconDef,
    modifier: Modifier? = Modifier,
    size: Dp = 16.dp,
    tint: Color = ConductorChromeTokens.text,
    contentDescription: String? = null,
) {
    // A null modifier falls back to Modifier, and the size is applied after the caller's modifier.
    // The tint filter recolours the white image so it draws in tint.
    Image(
        bitmap = icon.bitmap,
        contentDescription = contentDescription,
        modifier = (modifier ?: Modifier).size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/** A clickable icon with a hover-free hit area of its own. */
@Composable
fun ActionIcon(
    icon: IconDef,
    description: String,
    onClick: () -> Unit,
    size: Dp = 12.dp,
    tint: Color = ConductorChromeTokens.textMuted,
) {
    // The hit box is a fixed 22dp whatever the icon size, so a 12dp icon leaves 5dp on each side;
    // the description sits on the box and the inner Icon gets none.
    Box(
        Modifier.size(22.dp).clip(RoundedCornerShape(4.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, size = size, tint = tint)
    }
}

/** A square button of [size] holding [content], described by [contentDescription]. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    contentDescription: String,
    size: Dp = 26.dp,
    content: @Composable () -> Unit,
) {
    // The square is the whole hit area, clipped to 6dp corners, with content centred in it.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(6.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** An icon button drawing [icon] in the muted text colour. */
@Composable
fun ConductorIconButton(icon: IconDef, contentDescription: String, onClick: () -> Unit, size: Dp = 12.dp) {
    // The box is the icon size plus 10dp, so the default 12dp icon gets a 22dp square, the same as
    // ActionIcon.
    IconButton(onClick = onClick, contentDescription = contentDescription, size = size + 10.dp) {
        Icon(icon, size = size, tint = ConductorChromeTokens.textMuted)
    }
}

/** An icon action in a row: [tint] marks what it does. */
@Composable
fun iconActionButton(
    icon: IconDef,
    description: String,
    tint: Color = ConductorChromeTokens.textMuted,
    onClick: () -> Unit,
    size: Dp = 12.dp,
) {
    // Only reorders the arguments into ActionIcon's order.
    ActionIcon(icon, description, onClick, size, tint)
}

/** Like [iconActionButton], with a modifier for the hit area. */
@Composable
fun actionButton(
    icon: IconDef,
    description: String,
    tint: Color,
    onClick: () -> Unit,
    size: Dp = 12.dp,
    modifier: Modifier = Modifier,
) {
    // The modifier shapes an outer box; the clickable 22dp ActionIcon is centred inside it, so the
    // click area does not grow with that box.
    Box(modifier, contentAlignment = Alignment.Center) { ActionIcon(icon, description, onClick, size, tint) }
}
