/*
 * Paints a diagonal carbon-weave texture with tilted colour bands as a full backdrop, plus a
 * corner ornament. LiveryBackdrop fills its canvas through drawLiveryBody, which paints the weave
 * first and then the bands over it, so swapping the two calls would hide the bands. CornerLivery
 * clips the same weave to a top-left triangle, then draws thin bars along the top-left edges and a
 * mirrored pair at the bottom-right. Colours come from Livery, and band positions are fractions of
 * the canvas width.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.ui.theme.Livery

@Composable
fun LiveryBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize()) {
        drawLiveryBody()
    }
}

@Composable
fun CornerLivery(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            // The triangle has 132dp legs along the top and left edges, so the weave shows only in
            // that corner.
            val clip = Path().apply {
                moveTo(0f, 0f)
                lineTo(132.dp.toPx(), 0f)
                lineTo(0f, 132.dp.toPx())
                close()
            }
            clipPath(clip, ClipOp.Intersect) {
                drawCarbonWeave()
            }

            val bar = 82.dp.toPx()
            val short = 52.dp.toPx()
            drawRect(Color(0xFFE8B04B), Offset(0f, 0f), Size(bar, 3.dp.toPx()))
            drawRect(Color(0xFFE8B04B), Offset(0f, 0f), Size(3.dp.toPx(), short))
            // The inner bars start 7.2dp in and are shorter than the outer ones: 0.70 × 82dp ≈
            // 57.4dp wide and 0.66 × 52dp ≈ 34.3dp tall.
            drawRect(Livery.oxbloodHot, Offset(0f, 7.2.dp.toPx()), Size(bar * 0.70f, 1.5.dp.toPx()))
            drawRect(Livery.oxbloodHot, Offset(7.2.dp.toPx(), 0f), Size(1.5.dp.toPx(), short * 0.66f))

            // Turned about the centre, the top-left origin lands on the bottom-right corner.
            rotate(degrees = 180f) {
                drawRect(Livery.oxbloodHot, Offset(0f, 0f), Size(bar, 3.dp.toPx()))
                drawRect(Livery.oxbloodHot, Offset(0f, 0f), Size(3.dp.toPx(), short))
            }
        }
    }
}

fun DrawScope.drawLiveryBody() {
    drawCarbonWeave()
    drawBands()
}

private fun DrawScope.drawCarbonWeave() {
    val cell = 20.dp.toPx()
    val stroke = 2.8.dp.toPx()
    // A non-positive cell would keep the loops below from ever advancing, so the function returns
    // before painting anything.
    if (cell <= 0f) return
    drawRect(Livery.base, Offset.Zero, size)

    // Highlight strokes, each followed by a finer shadow stroke offset by half a cell
    var x = -size.height
    while (x < size.width + cell) {
        drawLine(Livery.threadHighlight, Offset(x, 0f), Offset(x + size.height, size.height), stroke)
        drawLine(
            Livery.threadShadow,
            Offset(x + cell * 0.5f, 0f),
            Offset(x + cell * 0.5f + size.height, size.height),
            stroke * 0.8f,
            StrokeCap.Butt
        )
        x += cell
    }

    // Counter-direction strokes
    var y = 0f
    // These strokes run down and to the left, so the start has to go past the width by the height
    // to cover the bottom-right corner.
    while (y < size.width + size.height) {
        drawLine(
            Livery.threadHighlight.copy(alpha = Livery.threadHighlight.alpha * 0.62f),
            Offset(y, 0f),
            Offset(y - size.height, size.height),
            stroke * 0.85f
        )
        y += cell
    }

    // Thin weave-step strokes on every second cell
    y = 0f
    while (y < size.width + size.height) {
        drawLine(
            Livery.weaveStep.copy(alpha = 0.5f),
            Offset(y, 0f),
            Offset(y - size.height, size.height),
            stroke * 0.35f
        )
        y += cell * 2f
    }
}

private fun DrawScope.drawBands() {
    // Each band runs from -2×height to +2×height, four times the canvas height. That keeps it
    // covering the canvas after the -27° turn about the centre.
    val height = size.height * 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    rotate(degrees = -27f, pivot = center) {
        // Black bands
        Livery.blackBands.forEach { (position, width) ->
            drawRect(
                Color.Black.copy(alpha = 0.93f),
                Offset(size.width * position - width.dp.toPx() / 2f, -height),
                Size(width.dp.toPx(), height * 2f)
            )
        }
        // Red bands
        Livery.redBands.forEach { (position, width) ->
            val stripeWidth = width.dp.toPx()
            // The position marks the band's centre. At 0.5 on a 400px-wide canvas, a 40px band
            // spans 180 to 220px.
            val left = size.width * position - stripeWidth / 2f
            // The body is drawn first so the tow (62–78% across) and the shadow (left 20%) sit on
            // top of it.
            drawRect(Livery.oxblood, Offset(left, -height), Size(stripeWidth, height * 2f))
            // Bright tow, off-center
            drawRect(
                Livery.oxbloodHot.copy(alpha = 0.55f),
                Offset(left + stripeWidth * 0.62f, -height),
                Size(stripeWidth * 0.16f, height * 2f)
            )
            // Shadow edge
            drawRect(
                Livery.oxbloodDeep.copy(alpha = 0.75f),
                Offset(left, -height),
                Size(stripeWidth * 0.20f, height * 2f)
            )
        }
    }
}
