package gr.ixbera.qikstart.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import gr.ixbera.qikstart.domain.instrument.LeanIndicator

/** Fraction of half the shortest canvas edge used as the arc's radius. */
private const val RADIUS_FRACTION = 0.72f
private val STROKE: Dp = 3.dp

/**
 * A self-drawn curved arrow that shows the lean as a **sweep angle**.
 *
 * [leanDegrees] drives the sweep; its start, sweep, direction, visibility and alpha all come
 * from [LeanIndicator]. The angle is animated with a spring and the arrow fades with the alpha.
 */
@Composable
fun LeanArrow(leanDegrees: Float, modifier: Modifier = Modifier) {
    val animDegrees by animateFloatAsState(
        targetValue = leanDegrees,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "leanArrow",
    )
    // The alpha target is derived from the already-animated angle, so the fade trails the spring
    // rather than jumping with leanDegrees.
    val alpha by animateFloatAsState(
        targetValue = LeanIndicator.alpha(animDegrees),
        label = "leanArrowAlpha",
    )
    val color = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    val strokePx = with(density) { STROKE.toPx() }

    Canvas(modifier = modifier) {
        // Leaves margin for the stroke and arrowhead, e.g. a 200×100 px canvas gives 100 / 2 ×
        // 0.72 = 36 px.
        val radius = size.minDimension / 2f * RADIUS_FRACTION
        val center = Offset(size.width / 2f, size.height / 2f)
        // Scales the head with the stroke, e.g. a 6 px stroke gives a 12.6 px head length.
        val headLength = strokePx * 2.1f

        val sweep = LeanIndicator.sweepDegrees(animDegrees)
        val startAngle = LeanIndicator.startAngle(animDegrees)
        // One translucent colour is shared by the arc and the head, so both fade together.
        val fadedColor = color.copy(alpha = alpha)

        // The mirror wraps the arc and the head, so both flip as one.
        withTransform({
            // Mirror about the vertical through the centre when the lean is drawn the other way.
            if (LeanIndicator.drawDirection(animDegrees) < 0) scale(-1f, 1f, center)
        }) {
            // Compose measures arc angles in degrees, clockwise from the 3 o'clock direction.
            drawArc(
                color = fadedColor,
                startAngle = startAngle,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )

            // Arrowhead at the arc's leading end, turned a quarter about its base to point along
            // the sweep.
            if (LeanIndicator.isLeaning(animDegrees)) {
                val tipAngle = startAngle + sweep
                withTransform({ rotate(tipAngle, center); rotate(90f, Offset(center.x + radius, center.y)) }) {
                    val leadingX = center.x + radius
                    val head = Path().apply {
                        // The triangle spans 1.45 × headLength along x and 1.5 × headLength
                        // across.
                        moveTo(leadingX + headLength * 0.85f, center.y)
                        lineTo(leadingX - headLength * 0.6f, center.y - headLength * 0.75f)
                        lineTo(leadingX - headLength * 0.6f, center.y + headLength * 0.75f)
                        close()
                    }
                    drawPath(head, fadedColor)
                }
            }
        }
    }
}
