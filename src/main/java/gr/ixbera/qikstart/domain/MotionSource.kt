package gr.ixbera.qikstart.domain

import kotlinx.coroutines.flow.Flow

/** Source of motion sensor samples. */
interface MotionSource {
    /**
     * The accelerometer is always present, but gyroscope and magnetometer may be null on any
     * sample.
     */
    fun samples(): Flow<MotionSample>
}
