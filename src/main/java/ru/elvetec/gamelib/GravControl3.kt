/*
 * Adds gyroscope integration on top of the gravity correction. Gyro events only store the latest
 * rates. Each gravity event, after the base correction, turns currentQuaternion by those rates
 * over the time since the previous gravity event.
 */
package ru.elvetec.gamelib

open class GravControl3(myApplication: MyApplication) : GravControl(myApplication) {
    val NS2S = 1.0f / 1000000000.0f

    var eventTimeStamp = 0f
    var lastGyroChangeTimeStamp = 0L

    var rotationSpeed = floatArrayOf(0f, 0f, 0f)

    override fun gravityChange(
        values: FloatArray,
        timeStamp: Long,
        sensorType: Int
    ) {
        super.gravityChange(values, timeStamp, sensorType)

        var quaternion = gyroscopeTimeStep(currentQuaternion)
            .normalize()

        if (!quaternion.isNaN() && !quaternion.isIdentity())
            currentQuaternion = quaternion

    }

    override fun gyroscopeChange(values: FloatArray, timeStamp: Long) {
        eventTimeStamp = timeStamp.toFloat()
        this.rotationSpeed = values
    }

    fun gyroscopeTimeStep(newQuaternion: MyQuaternion): MyQuaternion {
        val currentTimeStamp = System.nanoTime()

        // This is measured from processing time, not the event timestamp: 20 ms between calls
        // gives 0.02 s. The first call has no previous time, so it turns by nothing.
        val deltaTime = if (lastGyroChangeTimeStamp == 0L) 0f else (currentTimeStamp - lastGyroChangeTimeStamp) * NS2S
        lastGyroChangeTimeStamp = currentTimeStamp

        // The angle is rate times elapsed time: 0.5 rad/s over 0.02 s gives 0.01 rad.
        fun angle(i:Int) = rotationSpeed[i] * deltaTime

        val q = MyQuaternion.fromAngles(
            angle(0),
            angle(1),
            angle(2)
        )
        // The gyro turn is conjugated by the current orientation. Only the third angle from
        // toAngles is then multiplied on from the left, so the other two components are dropped.
        val timedQuaternion = newQuaternion
            .mult(q)
            .mult(newQuaternion.inverse())

        return MyQuaternion.fromAngles(0f, 0f, timedQuaternion.toAngles(null)[2]).mult(newQuaternion)
    }
}
