package gr.ixbera.qikstart.domain.instrument

import gr.ixbera.qikstart.ui.components.RoutePoint
import gr.ixbera.qikstart.ui.components.travelBearingDegrees
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DialSpecTest {

    @Test
    fun aNinetyPixelDialHasItsDerivedGeometry() {
        val spec = DialSpec.of(90f)
        assertEquals(6.75f, spec.stroke, 1e-4f)
        assertEquals(6.075f, spec.inset, 1e-4f)
        assertEquals(77.85f, spec.arcSize, 1e-4f)
        assertEquals(35.55f, spec.radius, 1e-4f)
        assertEquals(DialPoint(45f, 45f), spec.centre)
        // 270 degrees is straight up: y grows downward on screen.
        val tip = spec.needleTip(270f)
        assertEquals(45f, tip.x, 1e-4f)
        assertEquals(45f - 35.55f * 0.92f, tip.y, 1e-4f)
        // The first tick sits lower left, the last lower right, each running outward from inner to outer.
        val (inner, outer) = spec.tick(0, DialSpec.TICK_COUNT, major = true)
        assertTrue(outer.x < inner.x && outer.y > inner.y && inner.x < 45f && inner.y > 45f)
        val (_, last) = spec.tick(DialSpec.TICK_COUNT, DialSpec.TICK_COUNT, major = false)
        assertTrue(last.x > 45f && last.y > 45f)
    }

    @Test
    fun scoreMapsOntoTheSweepClamped() {
        assertEquals(0.45f, DialSpec.scoreFraction(45), 1e-6f)
        assertEquals(256.5f, DialSpec.scoreAngle(45), 1e-4f)
        assertEquals(135f, DialSpec.scoreAngle(null), 0f)
        assertEquals(405f, DialSpec.scoreAngle(150), 0f)
        assertEquals(0f, DialSpec.scoreFraction(-5), 0f)
    }

    @Test
    fun courseUpBearingWeighsLongitudeByLatitude() {
        // At 60° north, 0.002° of longitude is as far as 0.001° of latitude: due north-east.
        val bearing = travelBearingDegrees(listOf(RoutePoint(60.0, 24.0), RoutePoint(60.001, 24.002)))
        assertEquals(45f, bearing!!, 0.1f)
    }
}
