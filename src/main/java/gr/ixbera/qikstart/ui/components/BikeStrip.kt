package gr.ixbera.qikstart.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import gr.ixbera.qikstart.R
import kotlin.math.floor

// Degrees between neighbouring lean frames, and the largest lean shown.
private const val LEAN_STEP = 5f
/**
 * These must match LEAN_FRAMES: (30 + 30) / 5 = 12, the index of the last frame.
 */
private const val MAX_LEAN = 30f

/** One frame of the lean animation: a drawable and the angle it depicts. */
private data class LeanFrame(@DrawableRes val res: Int, val degrees: Float)

/**
 * The 13 pre-rotated bike frames, -30°…+30° in 5° steps.
 */
private val LEAN_FRAMES = listOf(
    LeanFrame(R.drawable.bike_move_m30, -30f),
    LeanFrame(R.drawable.bike_move_m25, -25f),
    LeanFrame(R.drawable.bike_move_m20, -20f),
    LeanFrame(R.drawable.bike_move_m15, -15f),
    LeanFrame(R.drawable.bike_move_m10, -10f),
    LeanFrame(R.drawable.bike_move_m05, -5f),
    LeanFrame(R.drawable.bike_move_00, 0f),
    LeanFrame(R.drawable.bike_move_p05, 5f),
    LeanFrame(R.drawable.bike_move_p10, 10f),
    LeanFrame(R.drawable.bike_move_p15, 15f),
    LeanFrame(R.drawable.bike_move_p20, 20f),
    LeanFrame(R.drawable.bike_move_p25, 25f),
    LeanFrame(R.drawable.bike_move_p30, 30f),
)

/**
 * When [speed] is above 2, the two frames bracketing the clamped lean are
 * laid over each other and crossfaded by the remainder. `lean` is smoothed
 * with `animateFloatAsState`. At rest a separate still image is shown
 * instead.
 */
@Composable
fun BikeStrip(speed: Float, lean: Float, modifier: Modifier = Modifier) {
    /**
     * The comparison is strict, so a speed of exactly 2 still shows the stopped image.
     */
    val moving = speed > 2f
    /**
     * While stopped, the target is 0, so the lean eases back toward upright even though it is not
     * drawn.
     */
    val animatedLean by animateFloatAsState(
        targetValue = if (moving) lean.coerceIn(-MAX_LEAN, MAX_LEAN) else 0f,
        // Critically damped: settles without overshooting.
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "lean",
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (!moving) {
            Image(
                painter = painterResource(R.drawable.bike_stop),
                contentDescription = "Motorcycle stopped",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Clamp into the frame ring, then split the position between
            // the two neighbouring frames: `lower` fades out as `upper`
            // fades in above it.
            val position = ((animatedLean + MAX_LEAN) / LEAN_STEP)
                .coerceIn(0f, (LEAN_FRAMES.size - 1).toFloat())
            // Capping at size - 2 keeps lower + 1 in range. At +30°, position 12 gives lower 11
            // and fraction 1, so only the top frame shows.
            val lower = floor(position).toInt().coerceIn(0, LEAN_FRAMES.size - 2)
            // Example: a lean of 12.5 gives position 8.5, so lower is 8 (+10°) and fraction is
            // 0.5. The +10° and +15° frames each draw at half alpha.
            val fraction = position - lower
            Image(
                painter = painterResource(LEAN_FRAMES[lower].res),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                alpha = 1f - fraction,
            )
            // This frame is drawn second, so it sits on top. It alone has a description, so only
            // one image is announced.
            Image(
                painter = painterResource(LEAN_FRAMES[lower + 1].res),
                contentDescription = "Motorcycle, banked ${animatedLean.toInt()} degrees",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                alpha = fraction,
            )
        }
    }
}
