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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.instrument.DialSpec
import gr.ixbera.qikstart.domain.scoring.LiveScore

/**
 * The score dial — an analogue gauge that sweeps from its idle position up to the score. The arc fills along a
 * 270° arc starting at 135°, with nine evenly spaced ticks (every other one major) and a needle at the value; the
 * big readout sits in the centre.
 *
 * The fill animates, so a score change sweeps the dial round rather than snapping. A provisional score, or no score
 * at all, is drawn in the variant text colour, where a confident one is primary; a provisional score is also
 * flagged with "~" in the label. The geometry is [DialSpec]'s; the drawing is a [Canvas].
 */
@Composable
fun ScoreGauge(score: LiveScore, modifier: Modifier = Modifier) {
    // Primary only for a confident score; a null or provisional score gets the same colour as
    // muted, so its arc, needle and hub blend with the ticks.
    val dialColour = if (score.points != null && !score.provisional) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // A graded arc + needle, animated towards the score's fraction of the dial.
    val target = DialSpec.scoreFraction(score.points)
    // No-bouncy damping has no overshoot, so the sweep never runs past its target or below zero.
    val animatedFraction by animateFloatAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f),
        label = "score",
    )

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Sizing from the shorter side keeps the dial circular when the box is not square.
            val dial = DialSpec.of(size.minDimension)
            val arcTopLeft = Offset(dial.arcTopLeft.x, dial.arcTopLeft.y)
            val arcSize = Size(dial.arcSize, dial.arcSize)
            val centre = Offset(dial.centre.x, dial.centre.y)
            val stroke = Stroke(width = dial.stroke, cap = StrokeCap.Round)

            // The full idle track.
            drawArc(
                color = muted.copy(alpha = DialSpec.TRACK_ALPHA),
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = stroke,
            )
            // The filled sweep, then the ticks, then the needle + hub. Only the bare track while near zero.
            if (animatedFraction > 0.001f) {
                // Below 0.001 the sweep is under 0.27°, so only the idle track is drawn.
                drawArc(
                    color = dialColour,
                    startAngle = 135f,
                    sweepAngle = animatedFraction * 270f,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = stroke,
                )
            }
            // 0..8 gives nine ticks over eight gaps, 33.75° apart on 270°; even indices are major,
            // so both ends are major ticks.
            for (i in 0..DialSpec.TICK_COUNT) {
                val major = i % 2 == 0
                val (inner, outer) = dial.tick(i, DialSpec.TICK_COUNT, major)
                drawLine(
                    color = if (major) muted.copy(alpha = 0.55f) else muted.copy(alpha = 0.30f),
                    start = Offset(inner.x, inner.y),
                    end = Offset(outer.x, outer.y),
                    strokeWidth = dial.tickStroke,
                    cap = StrokeCap.Round,
                )
            }
            // The needle follows the same animated sweep as the arc, so the two stay in step.
            if (score.points != null) {
                // Same mapping as the arc: fraction 0.5 gives 135 + 135 = 270°, the arc's
                // midpoint.
                val needle = dial.needleTip(animatedFraction * 270f + 135f)
                drawLine(
                    color = dialColour,
                    start = centre,
                    end = Offset(needle.x, needle.y),
                    strokeWidth = dial.needleStroke,
                    cap = StrokeCap.Round,
                )
                // Drawn after the needle so the hub covers its base.
                drawCircle(color = dialColour, radius = dial.hubRadius, center = centre)
            }
        }

        // Centred read-out: the score, or "—" when there is none, above a label that marks a provisional score.
        Column(modifier = Modifier.offset(y = DialSpec.READOUT_OFFSET_DP.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The number stays in onSurface whatever the score state; only the dial changes
            // colour.
            Text(
                text = score.points?.toString() ?: "—",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
            )
            // The "~" follows the provisional flag alone, so it can appear beside "—".
            Text(
                text = if (score.provisional) "SCORE ~" else "SCORE",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
