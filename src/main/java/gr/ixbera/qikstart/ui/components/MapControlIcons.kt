package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.atan2

private val ICON_SIZE = 28.dp
/**
 * Stroke widths and the dial radius are fractions of the canvas's smaller side, so the icon scales
 * with its size.
 */
private const val RING_STROKE = 0.055f
private const val TICK_STROKE = 0.06f
private const val DIAL_FRACTION = 0.82f

/**
 * Rotation of the compass needle for the given device [heading]. In course-up mode the needle
 * counter-rotates against the heading; in north-up mode, or without a heading, it stays at 0.
 */
fun needleRotationDegrees(heading: Float?, courseUp: Boolean): Float {
    if (!courseUp || heading == null) return 0f
    // Kotlin's % keeps the dividend's sign, so a heading in [0, 360) gives a value in (-360, 0].
    // For example, 270 gives -270.
    val rot = -heading % 360f
    // Folds the result into (-180, 180] for headings in [0, 360). For example, 270 gives -270 then
    // 90, and 180 stays 180. Negative headings are not folded.
    return if (rot <= -180f) rot + 360f else rot
}

/**
 * The compass map control: a ring with fixed N/E/S/W ticks and a two-tone needle. [heading] is the
 * device heading in degrees or null for none. While [courseUp] the ring and needle use the primary
 * colour and the needle rotates with the heading (see [needleRotationDegrees]); otherwise the ring is
 * drawn in the muted colour, the needle in the error colour, pointing straight up.
 *
 * Announced via [contentDescription], which states the current mode and the tap action.
 */
@Composable
fun CompassIcon(
    heading: Float?,
    courseUp: Boolean,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val ringColor = if (courseUp) primary else muted
    val needleColor = if (courseUp) primary else MaterialTheme.colorScheme.error
    val needleRotation = needleRotationDegrees(heading, courseUp)
    val description = if (courseUp) {
        "Compass. Course up, showing the direction you are travelling. Tap for north up."
    } else {
        "Compass. North up. Tap to follow your direction of travel."
    }
    Canvas(
        modifier
            .size(ICON_SIZE)
            .semantics(mergeDescendants = false) { contentDescription = description },
    ) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Shrinks the ring so its stroke and the round tick caps stay inside the canvas. The outer
        // edge sits at about 0.82 × 0.5 + 0.03 = 0.44 of the smaller side.
        val r = (size.minDimension / 2f) * DIAL_FRACTION
        drawCircle(color = ringColor, radius = r, center = center, style = Stroke(width = size.minDimension * RING_STROKE))
        // Fixed north/east/south/west tick marks stay screen-aligned; only the needle below rotates.
        repeat(4) { i ->
            rotate(90f * i, pivot = center) {
                drawLine(
                    color = ringColor,
                    start = Offset(center.x, center.y - r * 0.86f),
                    end = Offset(center.x, center.y - r),
                    strokeWidth = size.minDimension * TICK_STROKE,
                    cap = StrokeCap.Round,
                )
            }
        }
        // Compose rotates positive degrees clockwise. A heading of 90 turns the needle -90, so it
        // points left, where north lies when travelling east.
        rotate(needleRotation, pivot = center) {
            val tipY = center.y - r * 0.74f
            val baseY = center.y + r * 0.74f
            val half = r * 0.30f
            // North half of the needle, base at the center.
            val arrow = Path().apply {
                moveTo(center.x, tipY)
                lineTo(center.x - half, center.y)
                lineTo(center.x + half, center.y)
                close()
            }
            drawPath(arrow, needleColor)
            // Tail counter-weight pointing south, faded so the heading reads at a glance.
            val tail = Path().apply {
                moveTo(center.x, baseY)
                lineTo(center.x - half, center.y)
                lineTo(center.x + half, center.y)
                close()
            }
            // The tail keeps the muted colour in both modes, so only the north half carries the
            // mode colour.
            drawPath(tail, muted.copy(alpha = 0.55f))
        }
    }
}

private const val ARROW_STROKE = 0.115f
private const val ARROW_REACH = 0.38f
private const val ARROW_INNER = 0.55f
private const val ARROW_HEAD = 0.20f
private const val ARROW_DIAGONAL = 0.70710677f // 1 / sqrt(2)

/**
 * The zoom map control: two arrows on one diagonal. While [zoomedIn] they point outward, towards the
 * whole-trip view; otherwise they point inward, towards the centre, so the next action is read at a
 * glance. The [contentDescription] announces the current view and the tap action.
 */
@Composable
fun ZoomToggleIcon(zoomedIn: Boolean, modifier: Modifier = Modifier) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val description = if (zoomedIn) {
        "Zoom. Showing about a kilometre. Tap for the whole trip."
    } else {
        "Zoom. Showing the whole trip. Tap to zoom in."
    }
    Canvas(
        modifier
            .size(ICON_SIZE)
            .semantics(mergeDescendants = false) { contentDescription = description },
    ) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val reach = size.minDimension * ARROW_REACH
        val head = size.minDimension * ARROW_HEAD
        val stroke = size.minDimension * ARROW_STROKE
        for (dir in listOf(Offset(-1f, -1f), Offset(1f, 1f))) {
            // Scaling by 1/√2 gives a unit vector along the diagonal, so far is exactly reach from
            // the centre and near is 0.55 × reach.
            val unit = Offset(dir.x * ARROW_DIAGONAL, dir.y * ARROW_DIAGONAL)
            val far = Offset(center.x + unit.x * reach, center.y + unit.y * reach)
            val near = Offset(center.x + unit.x * reach * ARROW_INNER, center.y + unit.y * reach * ARROW_INNER)
            // Zoomed in: arrowhead at the far end. Otherwise: arrowhead near the centre.
            val shaftStart = if (zoomedIn) near else far
            val headTip = if (zoomedIn) far else near
            drawLine(color = muted, start = shaftStart, end = headTip, strokeWidth = stroke, cap = StrokeCap.Round)
            val outward = if (zoomedIn) 1f else -1f
            // The arrowhead path below is built pointing along +x. This angle turns it along the
            // drawn direction. With screen y pointing down, (1, 1) outward gives 45° and (-1, -1)
            // gives -135°. Flipping outward turns both heads towards the centre.
            val angle = Math.toDegrees(atan2((unit.y * outward).toDouble(), (unit.x * outward).toDouble())).toFloat()
            rotate(angle, pivot = headTip) {
                val arrow = Path().apply {
                    moveTo(headTip.x + head * 0.62f, headTip.y) // tip
                    lineTo(headTip.x - head * 0.42f, headTip.y - head * 0.46f)
                    lineTo(headTip.x - head * 0.42f, headTip.y + head * 0.46f)
                    close()
                }
                drawPath(arrow, muted)
            }
        }
    }
}
