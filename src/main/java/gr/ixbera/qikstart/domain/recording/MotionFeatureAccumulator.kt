package gr.ixbera.qikstart.domain.recording

import gr.ixbera.qikstart.domain.MotionSample

/**
 * Folds a stream of [MotionSample]s into [MotionBucket]s, one per [windowMs].
 *
 * Running min/max/sum is allocation-free per sample (three primitive arrays,
 * reused across buckets).
 *
 * A bucket is emitted by [accept] (returning the just-closed bucket) at the
 * first sample whose timestamp is >= [windowMs] past the current bucket's
 * start; [flush] emits the partial tail at ride end. Out-of-order samples
 * (timestamp earlier than the bucket start) are still accumulated into the
 * current bucket rather than dropped.
 */
class MotionFeatureAccumulator(private val windowMs: Long = 1000) {

    private companion object {
        const val ACCEL = 3
        const val AXES = 6 // 3 accel + 3 gyro
    }

    private var startMs = 0L
    private var count = 0          // accel samples in this bucket
    private var gyroCount = 0      // gyro samples in this bucket

    /**
     * The sentinels let the first tracked value win. They are never reported, because axis returns
     * ZERO when the count is 0.
     */
    private val minV = FloatArray(AXES) { Float.MAX_VALUE }
    private val maxV = FloatArray(AXES) { -Float.MAX_VALUE }
    private val sumV = DoubleArray(AXES)

    /**
     * Feeds one [sample]. Returns a completed [MotionBucket] iff this sample
     * landed at/after the current bucket's window end, so the caller can emit
     * or buffer exactly one bucket per return; otherwise null.
     */
    fun accept(sample: MotionSample): MotionBucket? {
        // The count > 0 check makes the first sample open a bucket instead of closing an empty
        // one. Windows start at each bucket's first sample, not on a fixed grid, and a long gap
        // closes one bucket without emitting empty ones. A timestamp earlier than startMs gives a
        // negative difference and never closes the bucket.
        if (count > 0 && sample.atEpochMs - startMs >= windowMs) {
            // Snapshot comes before begin, because begin clears the arrays. The triggering sample
            // then lands in the new bucket.
            val closed = snapshot()
            begin(sample.atEpochMs)
            accumulate(sample)
            return closed
        }
        if (count == 0) begin(sample.atEpochMs)
        accumulate(sample)
        return null
    }

    /** Emits the in-progress bucket (ride end), or null if nothing was accepted. */
    fun flush(): MotionBucket? {
        if (count == 0) return null
        val closed = snapshot()
        reset()
        return closed
    }

    /** Clears all state for the next ride. */
    fun reset() {
        count = 0; gyroCount = 0
        minV.fill(Float.MAX_VALUE); maxV.fill(-Float.MAX_VALUE); sumV.fill(0.0)
        startMs = 0L
    }

    private fun begin(atMs: Long) {
        startMs = atMs
        count = 0; gyroCount = 0
        minV.fill(Float.MAX_VALUE); maxV.fill(-Float.MAX_VALUE); sumV.fill(0.0)
    }

    private fun accumulate(sample: MotionSample) {
        sample.accelerometer.let { a ->
            track(0, if (a.isNotEmpty()) a[0] else 0f)
            track(1, if (a.size > 1) a[1] else 0f)
            track(2, if (a.size > 2) a[2] else 0f)
        }
        // This is incremented even when the accelerometer array is empty.
        count++
        sample.gyroscope?.let { g ->
            track(3, if (g.isNotEmpty()) g[0] else 0f)
            track(4, if (g.size > 1) g[1] else 0f)
            track(5, if (g.size > 2) g[2] else 0f)
            gyroCount++
        }
    }

    private fun track(axis: Int, v: Float) {
        if (v < minV[axis]) minV[axis] = v
        if (v > maxV[axis]) maxV[axis] = v
        sumV[axis] += v
    }

    /**
     * Accel axes are divided by count and gyro axes by gyroCount. The mean is summed in Double.
     */
    private fun axis(i: Int, n: Int): AxisStats =
        if (n == 0) AxisStats.ZERO
        else AxisStats(minV[i], maxV[i], (sumV[i] / n).toFloat())

    private fun snapshot() = MotionBucket(
        atEpochMs = startMs,
        sampleCount = count,
        gyroSampleCount = gyroCount,
        accelX = axis(0, count),
        accelY = axis(1, count),
        accelZ = axis(2, count),
        gyroX = axis(3, gyroCount),
        gyroY = axis(4, gyroCount),
        gyroZ = axis(5, gyroCount),
    )
}
