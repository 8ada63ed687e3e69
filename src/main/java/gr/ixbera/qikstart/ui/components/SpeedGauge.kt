/*
 * Draws a speedometer dial on a Canvas, with a text readout of the value laid over it. The speed
 * is clamped, then spring-animated, and that animated value sets both the filled arc and the
 * needle angle. All geometry comes from a DialSpec built each frame from the Canvas's shorter
 * side. The readout below centre ignores the animation and shows the incoming speed through
 * GaugeScale.readingKmh.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.instrument.DialSpec
import gr.ixbera.qikstart.domain.instrument.GaugeScale

/**
 * Speedometer gauge. Geometry comes from [DialSpec], so this stays a thin
 * Canvas painter. [speed] is km/h; the arc sweeps 270° over [maxSpeed] km/h.
 */
@Composable
fun SpeedGauge(
    speed: Float,
    modifier: Modifier = Modifier,
    maxSpeed: Float = GaugeScale.MAX_KMH,
) {
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // The target is clamped to 0..maxSpeed, so input past the limit pins the needle at the arc's
    // end. A damping ratio of 1 is critically damped, so the needle settles without overshooting
    // the arc.
    val animated by animateFloatAsState(
        targetValue = speed.coerceIn(0f, maxSpeed),
        animationSpec = spring(dampingRatio = 1f, stiffness = Spring.StiffnessLow),
        label = "speed",
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The dial is rebuilt on every draw from the shorter side, so it stays circular and
            // fits inside non-square boxes.
            val dial = DialSpec.of(size.minDimension)
            val arcTopLeft = Offset(dial.arcTopLeft.x, dial.arcTopLeft.y)
            val arcSize = Size(dial.arcSize, dial.arcSize)
            val centre = Offset(dial.centre.x, dial.centre.y)

            // Track (270° sweep starting at 135°).
            drawArc(
                color = muted.copy(alpha = DialSpec.TRACK_ALPHA),
                startAngle = GaugeScale.START_ANGLE,
                sweepAngle = GaugeScale.SWEEP,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = dial.stroke, cap = StrokeCap.Round),
            )

            // Progress (filled portion up to current speed).
            val fraction = (animated / maxSpeed).coerceIn(0f, 1f)
            // A near-zero sweep is skipped because a round-capped arc would still paint a cap dot
            // at the start. The 0.001 cutoff is 0.27° of a 270° sweep.
            if (fraction > 0.001f) {
                drawArc(
                    color = accent,
                    startAngle = GaugeScale.START_ANGLE,
                    sweepAngle = fraction * GaugeScale.SWEEP,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = dial.stroke, cap = StrokeCap.Round),
                )
            }

            // Nine evenly spaced tick marks; every other one is major.
            val numberOfLines = 9
            // The loop passes indices 0..8 with last index 8. Even indices 0, 2, 4, 6 and 8 are
            // major, which gives five major ticks and four minor ones, and the ends of the scale
            // are both major.
            for (i in 0 until numberOfLines) {
                val major = i % 2 == 0
                val (t0, t1) = dial.tick(i, numberOfLines - 1, major)
                drawLine(
                    color = muted.copy(alpha = if (major) 0.55f else 0.3f),
                    start = Offset(t0.x, t0.y),
                    end = Offset(t1.x, t1.y),
                    strokeWidth = dial.tickStroke,
                    cap = StrokeCap.Round,
                )
            }

            // Needle.
            val angleDeg = fraction * GaugeScale.SWEEP + GaugeScale.START_ANGLE
            // With the 135° start and 270° sweep, half speed gives 0.5 × 270 + 135 = 270°. Canvas
            // angles run clockwise from three o'clock, so 270° points the needle straight up.
            val tip = dial.needleTip(angleDeg)
            drawLine(
                color = accent,
                start = centre,
                end = Offset(tip.x, tip.y),
                strokeWidth = dial.needleStroke,
                cap = StrokeCap.Round,
            )
            // The hub is drawn after the needle so it covers the needle's base at the centre.
            drawCircle(color = accent, radius = dial.hubRadius, center = centre)
        }

        // Readout: value and unit on two stacked lines.
        Column(
            modifier = Modifier.offset(y = DialSpec.READOUT_OFFSET_DP.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The readout uses the raw speed, not the animated or clamped value. The number
            // therefore changes at once, and it can exceed maxSpeed while the needle stays at the
            // end stop.
            Text(
                text = GaugeScale.readingKmh(speed).toString(),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = "KM/H",
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }
    }
}
