/*
 * Gathers fixed sizes, shapes and text styles into one object, so each value is built once on
 * first access and shared by every caller. All text styles go through tightTextStyle, and the
 * panel shape comes from ConductorChromeTokens.
 */
package app.ui.conductor

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.tightTextStyle
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Sizes, shapes and text styles shared by the Conductor chrome composables.
 */
internal object ConductorChromeStyles {
  val paddingWide = 16.dp

  val strokeThin     = 2.dp
  val gapWide        = 8.dp
  val strokeHairline = 1.dp
  val heightBar      = 26.dp

  val panelShape: Shape = ConductorChromeTokens.PanelShape

  val paddingSnug    = 10.dp
  val paddingCompact = 8.dp
  val gapSmall       = 6.dp
  val chipInset      = 7.dp
  val dropdownWidth  = 180.dp
  val labelPadding   = 9.dp
  val insetLarge     = 16.dp
  val gapTiny        = 4.dp
  val iconSmall      = 6.dp
  val sidebarWidth   = 300.dp

  /**
   * Corners are 6 dp, the same as radiusSmall, but the two are separate values, so changing one
   * leaves the other unchanged.
   */
  val cornerShape = RoundedCornerShape(6.dp)

  val radiusSmall      = 6.dp
  val iconMedium       = 12.dp
  val dividerThickness = 4.dp
  val gapMedium        = 7.dp

  // Typography; the mono styles use the app's monospace family.
  val titleStyle       = tightTextStyle(13.sp, FontWeight.Medium)
  val bodyStyle        = tightTextStyle(12.sp)
  val captionStyle     = tightTextStyle(11.sp)
  val badgeStyle       = tightTextStyle(9.5.sp, FontWeight.SemiBold)
  val codeStyle        = tightTextStyle(11.sp, FontWeight.Medium, fontFamily = AppFonts.mono)
  /**
   * Takes the same arguments as codeStyle, and hintStyle likewise matches captionStyle, so each
   * pair renders alike until one side changes.
   */
  val monoCaptionStyle = tightTextStyle(11.sp, FontWeight.Medium, fontFamily = AppFonts.mono)
  val hintStyle        = tightTextStyle(11.sp)
}
