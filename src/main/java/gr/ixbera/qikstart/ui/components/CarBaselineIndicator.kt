/*
 * Turns a baseline status into a one-line row made of a dot and a text label. CarBaselineIndicator
 * matches the status once for the label and once for the colour, then passes the colour and a
 * pulse flag to the private BaselineDot. CarBaselineLine wraps the indicator in a centred
 * full-width row and draws nothing for a null status, so callers can pass a status that is not
 * known yet.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.data.compare.CarComparisonRepository
import gr.ixbera.qikstart.ui.theme.amber
import gr.ixbera.qikstart.ui.theme.leanGreen

/**
 * A coloured dot and a one-line label showing the state of the car time:
 * pending (pulsing amber), locked (green) or unavailable (faded error colour).
 */
@Composable
fun CarBaselineIndicator(status: CarComparisonRepository.BaselineStatus, modifier: Modifier = Modifier) {
    // Because this when is used as a value, it must cover every status. Only Frozen carries data:
    // its seconds are turned into rounded minutes by CarBaselineText.frozen.
    val label = when (status) {
        is CarComparisonRepository.BaselineStatus.Asking -> CarBaselineText.ASKING
        is CarComparisonRepository.BaselineStatus.Frozen -> CarBaselineText.frozen(status.seconds)
        is CarComparisonRepository.BaselineStatus.Failed -> CarBaselineText.FAILED
    }
    // Only Asking animates; Frozen and Failed keep a steady dot.
    val pulsing = status is CarComparisonRepository.BaselineStatus.Asking
    // Failed takes its colour from the current MaterialTheme error colour at 70% alpha, while the
    // other two use theme constants.
    val dotColour: Color = when (status) {
        is CarComparisonRepository.BaselineStatus.Asking -> amber
        is CarComparisonRepository.BaselineStatus.Frozen -> leanGreen
        is CarComparisonRepository.BaselineStatus.Failed -> MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
    }

    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        BaselineDot(dotColour, pulsing)
        // maxLines = 1 keeps the row to one line; a longer label is cut off instead of wrapping.
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** Small round dot; while [pulsing] its alpha swings between 0.3 and 1. */
@Composable
private fun BaselineDot(colour: Color, pulsing: Boolean) {
    // The infinite transition is created only inside the pulsing branch. When the status leaves
    // Asking, the transition drops out of composition and the alpha falls back to 1f.
    val alpha = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "car-time-dot")
        // With Reverse, alpha rises from 0.3 to 1 over 900 ms and then falls back, so one full
        // pulse takes 1.8 s. Reading .value here recomposes the dot on each animation frame.
        transition.animateFloat(
            initialValue = 0.3f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "car-time-dot-alpha",
        ).value
    } else {
        1f
    }
    // The alpha is applied through the background colour of a 6 dp box that is clipped to a
    // circle.
    Box(
        Modifier
            .size(6.dp)
            .clip(CircleShape)
            .background(colour.copy(alpha = alpha)),
    )
}

/**
 * The indicator centred on its own full-width line; draws nothing when there is no status.
 */
@Composable
fun CarBaselineLine(status: CarComparisonRepository.BaselineStatus?, modifier: Modifier = Modifier) {
    // Returning early emits no layout at all, so a null status takes up no space and adds no top
    // padding.
    if (status == null) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        // The caller's modifier goes to the outer Row, so the indicator itself gets only its
        // default modifier.
        CarBaselineIndicator(status)
    }
}
