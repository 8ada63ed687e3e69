package gr.ixbera.qikstart.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import gr.ixbera.qikstart.domain.MotionSample
import gr.ixbera.qikstart.domain.MotionSource
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [MotionSource] backed by Android's [SensorManager]. Each accelerometer event
 * (gravity included) becomes one sample carrying the latest gyroscope and
 * magnetometer readings; those stay null on a device without the sensor.
 */
class SensorMotionSource(private val context: Context) : MotionSource {

    override fun samples(): Flow<MotionSample> = callbackFlow {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        var gyroscope: FloatArray? = null
        var magnetometer: FloatArray? = null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                when (event.sensor.type) {
                    Sensor.TYPE_GYROSCOPE -> gyroscope = event.values.copyOf()
                    Sensor.TYPE_MAGNETIC_FIELD -> magnetometer = event.values.copyOf()
                    Sensor.TYPE_ACCELEROMETER -> trySend(
                        MotionSample(System.currentTimeMillis(), event.values.copyOf(), gyroscope, magnetometer),
                    )
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
            .mapNotNull { manager.getDefaultSensor(it) }
            .forEach { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        awaitClose { manager.unregisterListener(listener) }
    }
}
