package gr.ixbera.qikstart.domain.instrument

/** A point on a dial, in pixels. */
data class DialPoint(val x: Float, val y: Float)
