/*
 * Builds the app's typography from one variable Nunito font resource. Each weight is registered as
 * its own Font with a matching weight variation axis, and a helper turns size, line height and
 * tracking into the TextStyles that fill the Material type scale.
 */
package app.pritanix.core.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.pritanix.core.R

/**
 * Sets both the declared weight and the variation axis, so the variable font renders at that
 * weight; for example, Bold gives an axis value of 700.
 */
@OptIn(ExperimentalTextApi::class)
private fun Nunito(weight: FontWeight): Font = Font(
    resId = R.font.nunito,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

val nibiFontFamily: FontFamily = FontFamily(
    Nunito(FontWeight.Normal),
    Nunito(FontWeight.Medium),
    Nunito(FontWeight.SemiBold),
    Nunito(FontWeight.Bold),
    Nunito(FontWeight.ExtraBold),
)

/**
 * Size and line height are in whole sp, and tracking defaults to zero.
 */
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight,
    trackingSp: Double = 0.0,
): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = nibiFontFamily,
    letterSpacing = trackingSp.sp,
    lineHeight = line.sp,
)

/**
 * Only labelSmall adds tracking, and displaySmall and headlineLarge have identical styles.
 */
val typography = Typography(
    displayLarge = style(40, 48, FontWeight.ExtraBold),
    displayMedium = style(34, 42, FontWeight.ExtraBold),
    displaySmall = style(30, 38, FontWeight.Bold),
    headlineLarge = style(30, 38, FontWeight.Bold),
    headlineMedium = style(26, 34, FontWeight.Bold),
    headlineSmall = style(24, 32, FontWeight.Bold),
    titleLarge = style(22, 28, FontWeight.Bold),
    titleMedium = style(18, 24, FontWeight.SemiBold),
    titleSmall = style(16, 22, FontWeight.SemiBold),
    bodyLarge = style(17, 24, FontWeight.Normal),
    bodyMedium = style(15, 21, FontWeight.Normal),
    bodySmall = style(13, 18, FontWeight.Normal),
    labelLarge = style(17, 22, FontWeight.Bold),
    labelMedium = style(14, 18, FontWeight.SemiBold),
    labelSmall = style(12, 16, FontWeight.SemiBold, trackingSp = 0.2),
)
