/*
 * Builds a fixed dark Material 3 colour scheme and a type scale from private colour constants,
 * then applies both to composable content through one theme function. The constants feed the
 * scheme roles and are also written into each text style. Text drawn with these styles therefore
 * takes the style's colour unless a colour is passed, rather than the content colour of the
 * surface beneath it. Only a dark scheme exists here, so the theme looks the same whatever the
 * system dark setting is.
 */
package store.mixapps.retail.pos.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Dark surfaces and text colours.
private val Bg = Color(0xFF0C1610)
private val Surface = Color(0xFF15241A)
/**
 * Card and CardHi become surfaceVariant and outlineVariant in the scheme below.
 */
private val Card = Color(0xFF1E3326)
private val CardHi = Color(0xFF2A4534)
private val TextPrimary = Color(0xFFF7F2E8)
private val TextSecondary = Color(0xFFE8E0D0)
/**
 * TextMuted colours bodySmall, labelMedium and labelSmall, so changing its contrast affects all
 * three roles at once.
 */
private val TextMuted = Color(0xFFB8C4B0)
// Primary accent.
private val Accent = Color(0xFF5FAD6E)
/**
 * Used as onPrimary, the colour for text and icons drawn on Accent fills.
 */
private val AccentOn = Color(0xFF0A140C)
private val AccentContainer = Color(0xFF1E4D2B)
// Secondary accent.
private val Barn = Color(0xFFC75A5A)
/**
 * Outline is the scheme's outline role, used for borders such as outlined text fields and buttons.
 */
private val Outline = Color(0xFF8FA894)
private val Error = Color(0xFFFF6B6B)
// Status accent, used as the tertiary colour.
private val Success = Color(0xFF4ADE80)

/**
 * Any colour role not named in this call keeps darkColorScheme's default value.
 */
private val scheme = darkColorScheme(
    primary = Accent,
    onPrimary = AccentOn,
    primaryContainer = AccentContainer,
    onPrimaryContainer = Color(0xFFC8E6C9),
    secondary = Barn,
    onSecondary = Color(0xFF2A0A0A),
    secondaryContainer = Color(0xFF6E2424),
    onSecondaryContainer = Color(0xFFFFCDD2),
    tertiary = Success,
    onTertiary = Color(0xFF00210F),
    background = Bg,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = Card,
    onSurfaceVariant = TextSecondary,
    inverseSurface = Color(0xFFF7F2E8),
    inverseOnSurface = Color(0xFF1A1A1A),
    error = Error,
    onError = Color(0xFFFFFFFF),
    outline = Outline,
    outlineVariant = CardHi,
)

/**
 * displaySmall is not set and keeps the Material default style; titleMedium, bodyLarge and
 * labelLarge share 18.sp and differ only in weight, colour and line height.
 */
private val posTypography = Typography(
    // Large type scale.
    displayLarge = TextStyle(color = TextPrimary, fontSize = 44.sp, fontWeight = FontWeight.Bold),
    displayMedium = TextStyle(color = TextPrimary, fontSize = 36.sp, fontWeight = FontWeight.Bold),
    headlineLarge = TextStyle(color = TextPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(color = TextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold),
    headlineSmall = TextStyle(color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = TextStyle(color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(color = TextSecondary, fontSize = 16.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
    bodyMedium = TextStyle(color = TextSecondary, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp),
    bodySmall = TextStyle(color = TextMuted, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
    labelLarge = TextStyle(color = TextSecondary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
    labelMedium = TextStyle(color = TextMuted, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
    labelSmall = TextStyle(color = TextMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
)

@Composable
fun MiXRetailPosTheme(content: @Composable () -> Unit) {
    // Shapes are not passed, so the Material default shapes stay in effect.
    MaterialTheme(colorScheme = scheme, typography = posTypography, content = content)
}
