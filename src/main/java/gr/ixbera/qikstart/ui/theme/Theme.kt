package gr.ixbera.qikstart.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Warnings, pending states and headings that need to stand out. */
val amber = Color(0xFFE8B04B)

/** Good news: faster than the car, a locked estimate, a good riding day. */
val leanGreen = Color(0xFF5FD08C)

/** Dark road grey: the text on a leanGreen button. */
val asphalt = Color(0xFF1C1F22)

/** Background of a one-off job, set apart from the service lines. */
val partTint = Color(0xFF3D3320)

/** Text on [partTint] and the names of one-off jobs. */
val PartText = Color(0xFFF2CE86)

/** The carbon-and-oxblood livery drawn behind onboarding and in the corners. */
object Livery {
    val base = Color(0xFF141619)
    val threadHighlight = Color(0x1FFFFFFF)
    val threadShadow = Color(0x66000000)
    val weaveStep = Color(0xFF2C3036)
    val oxblood = Color(0xFF6B1A1A)
    val oxbloodHot = Color(0xFFB3322B)
    val oxbloodDeep = Color(0xFF3A0B0B)

    /** Band centre as a fraction of the width, and band width in dp. */
    val blackBands = listOf(0.18f to 26, 0.74f to 40)
    val redBands = listOf(0.30f to 18, 0.86f to 12)
}

private val colors = darkColorScheme(
    primary = leanGreen,
    onPrimary = asphalt,
    secondary = amber,
    onSecondary = asphalt,
    background = Color(0xFF101214),
    onBackground = Color(0xFFE6E8EA),
    surface = Color(0xFF181B1E),
    onSurface = Color(0xFFE6E8EA),
    surfaceVariant = Color(0xFF262A2E),
    onSurfaceVariant = Color(0xFFAEB4BA),
    error = Color(0xFFFF6B5E),
)

@Composable
fun QikStartTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
