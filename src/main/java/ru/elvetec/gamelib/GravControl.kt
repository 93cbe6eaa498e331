/*
 * Keeps a device orientation quaternion and nudges it so that its up direction agrees with
 * measured gravity. start registers the sensor listeners. Their callbacks copy each event and hand
 * it to a single-thread coroutine scope, so gravityChange and gyroscopeChange run one at a time
 * and in launch order, away from the callback thread. gravityChange reads and replaces
 * currentQuaternion and gravity. gyroscopeChange does nothing here and is open for subclasses.
 * stop unregisters whatever start registered.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

open class GravControl(val myApplication: MyApplication) {
    var gravityListener:GravityListener? = null
    var gyroListener:GyroListener? = null

    /**
     * One worker thread keeps sensor processing sequential, so two events never update the
     * quaternion and gravity vector at once.
     */
    private val singleThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val scope = CoroutineScope(singleThread)

    var currentQuaternion = MyQuaternion.IDENTITY
    val gravity = Vector3f(0f, 0f, 1f)

    /**
     * Filter weight for accelerometer input: 0.1 moves the stored gravity a tenth of the way
     * toward each new reading.
     */
    var smoothKoef = 0.1f

    val zAxe = Vector3f(0f, 0f, 1f)

    open fun gravityChange(
        values: FloatArray,
        timeStamp: Long,
        sensorType:Int
    ) {
        val g = Vector3f(values).normalize()
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // low-pass filter towards the previous gravity vector
            val df = Vector3f(g)
            // Example with k = 0.1: a stored (0,0,1) and a reading of (1,0,0) give (0.1, 0, 0.9).
            // The result is not normalized again.
            df.subtract(gravity)
            df.multiplyByScalar(smoothKoef)
            df.add(gravity)
            g.set(df)
        }

        var quaternion = currentQuaternion.normalize()
        val axes = quaternion.toAxes()

        // This is the global Z axis expressed in the sensor frame of the current quaternion, and
        // it is compared against the measured gravity below.
        val up = Vector3f(
            axes[0].dotProduct(zAxe),  //sensor frame x in global Z coords
            axes[1].dotProduct(zAxe),  //sensor frame y in global Z coords
            axes[2].dotProduct(zAxe)  //sensor frame z in global Z coords
        ).normalize()

        val angle = g.ugolMezdeVectorami(up)
        if (angle>0f) {
            val cross = g.getRotationVector(up).normalize()

            // A rotation by that angle about the normalized axis from getRotationVector is
            // inverted and multiplied onto the estimate from the right. A NaN correction is
            // skipped.
            val correction = MyQuaternion.fromAngleNormalAxis(angle, cross)
                .inverse()
                .normalize()

            if (!correction.isNaN())
                quaternion = quaternion.mult(
                    correction
                )
                    .normalize()
        }

        // The new estimate is kept only if it is neither NaN nor identity. gravity is updated
        // either way and becomes the previous filter value for the next reading.
        if (!quaternion.isNaN() && !quaternion.isIdentity())
            currentQuaternion = quaternion
        gravity.set(g)
    }

    open fun gravityChangeMainThread(event: SensorEvent) {
        // Values are cloned because the framework may reuse the event object after this callback
        // returns, while the coroutine runs later.
        val values = event.values.clone()
        val timeStamp = event.timestamp
        val sensorType = event.sensor.type
        scope.launch {
            gravityChange(values, timeStamp, sensorType)
        }
    }

    open fun gyroscopeChange(
        values: FloatArray,
        timeStamp: Long
    ){

    }

    open fun gyroscopeChangeMainThread(event: SensorEvent) {
        val values = event.values.clone()
        val timeStamp = event.timestamp
        scope.launch {
            gyroscopeChange(values, timeStamp)
        }
    }

    open fun start() {
        val sensorManager = myApplication.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        var gravityType = -1
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)

        // gravity sensor is preferred, accelerometer is the fallback
        for (sensor in sensors) {
                if (sensor.type == Sensor.TYPE_ACCELEROMETER && gravityType == -1)
                    gravityType = Sensor.TYPE_ACCELEROMETER
                if (sensor.type == Sensor.TYPE_GRAVITY)
                    gravityType = Sensor.TYPE_GRAVITY
        }

        var gyro = -1
        for (sensor in sensors) {
            if (sensor.type == Sensor.TYPE_GYROSCOPE)
                gyro = Sensor.TYPE_GYROSCOPE
        }
        if (gyro!=-1) {
            val gyroscope = sensorManager.getDefaultSensor(gyro)
            if (gyroscope != null) {
                gyroListener = GyroListener()
                sensorManager.registerListener(gyroListener,gyroscope, SensorManager.SENSOR_DELAY_GAME)
            }
        }

        val gravSensor = sensorManager.getDefaultSensor(gravityType)
        if (gravSensor != null) {
            gravityListener = GravityListener()
            sensorManager.registerListener(gravityListener,gravSensor,SensorManager.SENSOR_DELAY_GAME)
        }
    }

    open fun stop() {
        val sensorManager = myApplication.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        gravityListener?.let{ sensorManager.unregisterListener(it)}
        if (gyroListener!=null) {
            sensorManager.unregisterListener(gyroListener)
        }
    }

    inner class GyroListener : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            gyroscopeChangeMainThread(event)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }
    }

    inner class GravityListener : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            gravityChangeMainThread(event)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }
}
