package ru.elvetec.gamelib

import android.util.Log

/**
 * Rotation quaternion with components x, y, z and w. Most operations return a new instance, but
 * normalize() changes this one in place.
 */
class MyQuaternion {
    var w: Float = 0f
    var x: Float = 0f
    var y: Float = 0f
    var z: Float = 0f

    companion object {
        /**
         * Shared instance with w = 1, returned directly by fromAngleNormalAxis and normalize on a
         * zero input.
         */
        val IDENTITY = MyQuaternion()

        /**
         * ZYX convention, so the combined rotation is Rz(yaw) * Ry(pitch) * Rx(roll). Example: all
         * angles 0 give w = 1, x = y = z = 0.
         */
        fun EulerZYXToQuaternion(
            yawZ: Float,
            pitchY: Float,
            rollX: Float
        ): MyQuaternion {
            // Each cos/sin is taken of the half angle, because a quaternion encodes half of the
            // rotation angle.
            val cy = kotlin.math.cos(yawZ * 0.5f)
            val sy = kotlin.math.sin(yawZ * 0.5f)
            val cp = kotlin.math.cos(pitchY * 0.5f)
            val sp = kotlin.math.sin(pitchY * 0.5f)
            val cr = kotlin.math.cos(rollX * 0.5f)
            val sr = kotlin.math.sin(rollX * 0.5f)

            // Named arguments are used because the constructor order is (x, y, z, w), not w first.
            return MyQuaternion(
                w = (cr * cp * cy + sr * sp * sy),
                x = (sr * cp * cy - cr * sp * sy),
                y = (cr * sp * cy + sr * cp * sy),
                z = (cr * cp * sy - sr * sp * cy)
            )
        }

        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a rotation quaternion.
         *
         * @param angle the angle around the axis, in radians
         * @param axis  the axis of rotation
         * @result the quaternion
         */
        fun fromAngleAxis(
            angle: Float,
            axis: Vector3f
        ): MyQuaternion {
            // fromAngleNormalAxis expects a unit axis, so the axis is normalized first.
            return fromAngleNormalAxis(angle, axis.normalize())
        }

        /**
         * Creates a rotation quaternion.
         *
         * @param angle The angle around the axis in radians
         * @param axis  The normal axis of rotation
         * @result the quaternion
         */
        fun fromAngleNormalAxis(
            angle: Float,
            axis: Vector3f
        ): MyQuaternion {
            // A zero axis has no direction, so no rotation is produced.
            return if (axis.x == 0f && axis.y == 0f && axis.z == 0f) {
                IDENTITY
            } else {
                val halfAngle = 0.5f * angle
                val fSin = kotlin.math.sin(halfAngle)
                // Example: angle PI/2 about (0, 1, 0) gives about (0, 0.7071, 0, 0.7071).
                MyQuaternion(fSin * axis.x, fSin * axis.y, fSin * axis.z, kotlin.math.cos(halfAngle))
            }
        }

        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a quaternion from the given euler rotation angles (in radians).
         *
         * @param xAngle rotation angle to pitch around the x-axis in radians
         * @param yAngle rotation angle to yaw around the y-axis in radians
         * @param zAngle rotation angle to roll around the z-axis in radians
         * @return the normalized quaternion
         */
        fun fromAngles(xAngle: Float, yAngle: Float, zAngle: Float): MyQuaternion {
            val halfZ = zAngle * 0.5f
            val sinz = kotlin.math.sin(halfZ)
            val cosz = kotlin.math.cos(halfZ)
            val halfY = yAngle * 0.5f
            val siny = kotlin.math.sin(halfY)
            val cosy = kotlin.math.cos(halfY)
            val halfX = xAngle * 0.5f
            val sinx = kotlin.math.sin(halfX)
            val cosx = kotlin.math.cos(halfX)
            val cosyXcosz = cosy * cosz
            val sinyXsinz = siny * sinz
            val cosySinz = cosy * sinz
            val sinyCosz = siny * cosz
            // Components are filled into a scratch holder and then normalized, which removes
            // rounding drift from the products.
            return QuaternionTemp().apply {
                w = (cosyXcosz * cosx - sinyXsinz * sinx)
                x = (cosyXcosz * sinx + sinyXsinz * cosx)
                y = (sinyCosz * cosx + cosySinz * sinx)
                z = (cosySinz * cosx - sinyCosz * sinx)
            }.let {
                return MyQuaternion(it).normalize()
            }
        }


        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a quaternion from the rotation described by the three rotation axes.
         * The axes should be perpendicular to each other representing a valid rotation.
         *
         * @param axis the rotation axes
         * @return the quaternion
         */
        fun fromAxes(axis: Array<Vector3f>): MyQuaternion {
            // The array must hold at least three axes, used as the x, y and z axes in that order.
            return fromAxes(axis[0], axis[1], axis[2])
        }

        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a quaternion from the values specified by the 3x3 rotation matrix.
         *
         * @param matrix3f the rotation matrix array
         */
        fun fromMatrix3f(matrix3f: FloatArray): MyQuaternion {
            // Reads nine values in row-major order: index row * 3 + col holds m(row, col).
            return fromMatrix3f(
                matrix3f[0],
                matrix3f[1],
                matrix3f[2],
                matrix3f[3],
                matrix3f[4],
                matrix3f[5],
                matrix3f[6],
                matrix3f[7],
                matrix3f[8]
            )
        }

        /**
         * Calculates the spherical linear interpolation between the given quaternions.
         *
         * @param q1 the first quaternion.
         * @param q2 the second quaternion.
         * @param t  the interpolation amount.
         * @return the interpolated quaternion.
         */
        fun slerp(q1: MyQuaternion, q2: MyQuaternion, t: Float): MyQuaternion {
            return q1.slerp(q2, t)
        }


        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a quaternion from the rotation described by the three rotation axes.
         * The axes should be perpendicular to each other representing a valid rotation.
         *
         * @param xAxis the rotation x-axis
         * @param yAxis the rotation y-axis
         * @param zAxis the rotation z-axis
         * @return the quaternion
         */
        fun fromAxes(xAxis: Vector3f, yAxis: Vector3f, zAxis: Vector3f): MyQuaternion {
            // Each axis becomes a column of the matrix, for example xAxis fills m00, m10 and m20.
            return fromMatrix3f(
                xAxis.x,
                yAxis.x,
                zAxis.x,
                xAxis.y,
                yAxis.y,
                zAxis.y,
                xAxis.z,
                yAxis.z,
                zAxis.z
            )
        }

        //------------------------------------------------------------------------------------------------------------------------------
        /**
         * Creates a quaternion from the values specified by the 3x3 rotation matrix.
         *
         * @param m00 the first value of the matrix at (0,0)
         * @param m01 the second value of the matrix at (0,1)
         * @param m02 the third value of the matrix at (0,2)
         * @param m10 the fourth value of the matrix at (1,0)
         * @param m11 the fifth value of the matrix at (1,1)
         * @param m12 the sixth value of the matrix at (1,2)
         * @param m20 the seventh value of the matrix at (2,0)
         * @param m21 the eighth value of the matrix at (2,1)
         * @param m22 the ninth value of the matrix at (2,2)
         * @result the quaternion
         */
        fun fromMatrix3f(
            m00: Float,
            m01: Float,
            m02: Float,
            m10: Float,
            m11: Float,
            m12: Float,
            m20: Float,
            m21: Float,
            m22: Float
        ): MyQuaternion {
            // Branch on the trace, otherwise on the largest diagonal element
            val t = m00 + m11 + m22
            val x: Float
            val y: Float
            val z: Float
            val w: Float

            // With a non-negative trace, w is at least 0.5, so dividing by s is well conditioned.
            // Otherwise the largest diagonal element is used, which keeps the sqrt argument away
            // from zero. Example: the identity matrix gives t = 3, s = 2, w = 1 and x = y = z = 0.
            if (t >= 0) {
                val s = kotlin.math.sqrt((t + 1).toDouble()).toFloat()
                w = s * 0.5f
                val invW = 0.5f / s
                x = (m21 - m12) * invW
                y = (m02 - m20) * invW
                z = (m10 - m01) * invW
            } else if ((m00 > m11) && (m00 > m22)) {
                // This is 4x^2 for the x-dominant case.
                val XR = m00 + 1.0f - m11 - m22
                val s = kotlin.math.sqrt(XR.toDouble()).toFloat()
                x = s * 0.5f
                val invX = 0.5f / s
                y = (m10 + m01) * invX
                z = (m02 + m20) * invX
                w = (m21 - m12) * invX
            } else if (m11 > m22) {
                // This is 4y^2 for the y-dominant case.
                val YR = m11 + 1.0f - m00 - m22
                val s = kotlin.math.sqrt(YR.toDouble()).toFloat()
                y = s * 0.5f
                val invY = 0.5f / s
                x = (m10 + m01) * invY
                z = (m21 + m12) * invY
                w = (m02 - m20) * invY
            } else {
                // This is 4z^2 for the z-dominant case.
                val ZR = m22 + 1.0f - m00 - m11
                val s = kotlin.math.sqrt(ZR.toDouble()).toFloat()
                z = s * 0.5f
                val invZ = 0.5f / s
                x = (m02 + m20) * invZ
                y = (m21 + m12) * invZ
                w = (m10 - m01) * invZ
            }
            return MyQuaternion(x, y, z, w)
        }

    }

    /**
     * The no-argument constructor gives the identity rotation, not a zero quaternion.
     */
    constructor() {
        w = 1f
    }

    constructor(x: Float, y: Float, z: Float, w: Float) {
        this.x = x
        this.y = y
        this.z = z
        this.w = w
    }

    private constructor(q: QuaternionTemp) : this(q.x, q.y, q.z, q.w)

    //------------------------------------------------------------------------------------------------------------------------------
    fun getRotationColumn(i: Int): Vector3f {
        // Columns match those of toRotationMatrix3f for a unit quaternion. Only i in 0..2 is
        // accepted, and any other index throws.
        var norm: Float = this.norm()
        if (norm != 1.0f) {
            norm = 1.0f / norm
        }

        val xx = x * x * norm
        val xy = x * y * norm
        val xz = x * z * norm
        val xw = x * w * norm
        val yy = y * y * norm
        val yz = y * z * norm
        val yw = y * w * norm
        val zz = z * z * norm
        val zw = z * w * norm
        return when (i) {
            0 ->
                Vector3f(
                    1 - 2 * (yy + zz),
                    2 * (xy + zw),
                    2 * (xz - yw)
                )
            1 -> Vector3f(
                2 * (xy - zw),
                1 - 2 * (xx + zz),
                2 * (yz + xw)
            )
            2 -> Vector3f(
                2 * (xz + yw),
                2 * (yz - xw),
                1 - 2 * (xx + yy)
            )
            else -> throw IllegalArgumentException("Invalid column index. $i")
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * @return A copy of this quaternion as a 3x3 Matrix.
     */
    fun toRotationMatrix3f(): FloatArray {
        // norm() is the squared length, so dividing by it lets a non-unit quaternion still yield a
        // rotation. A zero quaternion gives s = 0, which makes every product 0 and returns the
        // identity matrix.
        var norm: Float = this.norm()
        // s = 2 / norm, so the products below already include the factor 2
        var s = if (norm == 1f) 2f else if (norm > 0f) 2f / norm else 0f

        val xs = x * s
        val ys = y * s
        val zs = z * s
        val xx = x * xs
        val xy = x * ys
        val xz = x * zs
        val xw = w * xs
        val yy = y * ys
        val yz = y * zs
        val yw = w * ys
        val zz = z * zs
        val zw = w * zs

        // Row-major 3x3. Example: (0, 0, 1, 0), a 180 degree turn about z, gives the diagonal -1,
        // -1, 1.
        return floatArrayOf(
            1 - (yy + zz), xy - zw, xz + yw,
            xy + zw, 1 - (xx + zz), yz - xw,
            xz - yw, yz + xw, 1 - (xx + yy)
        )
    }

    //------------------------------------------------------------------------------------------------------------------------------
    fun toRotationMatrix4f(): FloatArray {
        var norm: Float = this.norm()
        // s = 2 / norm, so the products below already include the factor 2
        var s = if (norm == 1f) 2f else if (norm > 0f) 2f / norm else 0f

        val xs = x * s
        val ys = y * s
        val zs = z * s
        val xx = x * xs
        val xy = x * ys
        val xz = x * zs
        val xw = w * xs
        val yy = y * ys
        val yz = y * zs
        val yw = w * ys
        val zz = z * zs
        val zw = w * zs

        // Row-major 4x4 holding the same rotation, with zero translation and 1 in the last
        // element.
        return floatArrayOf(
            1 - (yy + zz), xy - zw, xz + yw, 0f,
            xy + zw, 1 - (xx + zz), yz - xw, 0f,
            xz - yw, yz + xw, 1 - (xx + yy), 0f,
            0f, 0f, 0f, 1f
        )
    }


    /**
     * Uses v[0..3] as x, y, z, w and ignores this instance.
     */
    fun build(v: FloatArray): MyQuaternion {
        return MyQuaternion(v[0], v[1], v[2], v[3])
    }

    fun build(
        x: Float,
        y: Float,
        z: Float,
        w: Float
    ): MyQuaternion {
        return MyQuaternion(x, y, z, w)
    }

    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * @param q the Quaternion to multiply this by
     * @return the product as a new quaternion
     */
    fun mult(q: MyQuaternion): MyQuaternion {
        val qx: Float
        val qy: Float
        val qz: Float
        val qw: Float
        // Hamilton product this * q. Applied to a vector, the result rotates by q first and then
        // by this.
        qx = x * q.w + y * q.z - z * q.y + w * q.x
        qy = -x * q.z + y * q.w + z * q.x + w * q.y
        qz = x * q.y - y * q.x + z * q.w + w * q.z
        qw = -x * q.x - y * q.y - z * q.z + w * q.w
        return MyQuaternion(qx, qy, qz, qw)
    }


    /**
     * Sets all four components to s and ignores this instance.
     */
    fun build(s: Float): MyQuaternion {
        return MyQuaternion(s, s, s, s)
    }

    fun normalize(): MyQuaternion {
        // This is the true length, the square root of norm().
        val fMagnitude = kotlin.math.sqrt((x * x + y * y + z * z + w * w).toDouble()).toFloat()
        if (fMagnitude > 0.0f) {
            x /= fMagnitude
            y /= fMagnitude
            z /= fMagnitude
            w /= fMagnitude
            // Returns this, now modified, rather than a copy.
            return this
        } else {
            Exception("MyQuaternion size=0").printStackTrace()
            Log.e("MyQuaternion", "size=0")
        }
        // A zero-length quaternion is logged and left unchanged, and the shared IDENTITY is
        // returned.
        return IDENTITY
    }

    fun mult(value: Float): MyQuaternion {
        return MyQuaternion(x * value, y * value, z * value, w * value)
    }

    /**
     * Mutable scratch holder used only to build a result before the private constructor copies it.
     */
    class QuaternionTemp {
        var x = 0f
        var y = 0f
        var z = 0f
        var w = 0f
    }

    /**
     * @param v the vector to rotate
     * @return the rotated vector.
     */
    fun mult(
        v: Vector3f
    ): Vector3f {
        // Expanded form of q * v * conjugate(q). For a non-unit quaternion the result is also
        // scaled by the squared length.
        val resultX = w * w * v.x + 2 * y * w * v.z - 2 * z * w * v.y + x * x * v.x +
                2 * y * x * v.y + 2 * z * x * v.z - z * z * v.x - y * y * v.x
        val resultY = 2 * x * y * v.x + y * y * v.y + 2 * z * y * v.z + 2 * w * z * v.x -
                z * z * v.y + w * w * v.y - 2 * x * w * v.z - x * x * v.y
        val resultZ = 2 * x * z * v.x + 2 * y * z * v.y + z * z * v.z - 2 * w * y * v.x -
                y * y * v.z + 2 * w * x * v.y - x * x * v.z + w * w * v.z
        return Vector3f(resultX, resultY, resultZ)
    }

    fun inverse(): MyQuaternion {
        val norm = norm()
        if (norm > 0.0) {
            val invNorm = 1.0f / norm
            // Conjugate divided by the squared length. For a unit quaternion this equals the
            // conjugate.
            return MyQuaternion(-x * invNorm, -y * invNorm, -z * invNorm, w * invNorm)
        }
        // A zero quaternion has no inverse, and the same instance is returned.
        return this
    }

    fun negate(): MyQuaternion {
        return mult(-1f)
    }

    fun isIdentity(): Boolean {
        // Compares components only, so (0, 0, 0, -1) is not treated as identity even though it is
        // the same rotation.
        return this.equalsEpsilon(IDENTITY)
    }

    fun norm(): Float {
        // Returns the squared length, not the length.
        return dot(this)
    }

    fun dot(v: MyQuaternion): Float {
        var result = 0f
        val rawQuaternionA = this.toArray()
        val rawQuaternionB = v.toArray()
        val length = rawQuaternionA.size

        // Components are multiplied pairwise in the x, y, z, w order of toArray.
        for (i in 0 until length) {
            result += rawQuaternionA[i] * rawQuaternionB[i]
        }

        return result
    }

    fun equalsEpsilon(
        other: MyQuaternion,
        epsilon: Float = 1.1920929E-7f
    ): Boolean {
        return (!(Math.abs(x - other.x) > epsilon) &&
                !(Math.abs(y - other.y) > epsilon) &&
                !(Math.abs(z - other.z) > epsilon) &&
                !(Math.abs(w - other.w) > epsilon))
    }


    fun isNaN(): Boolean {
        val hasNaN =
            x.isNaN() || y.isNaN() ||
                    z.isNaN() || w.isNaN()
        // Every call that finds a NaN logs a stack trace.
        if (hasNaN) {
            Exception("MyQuaternion NAN").printStackTrace()
            Log.e("MyQuaternion", "NAN")
        }
        return hasNaN
    }

    /**
     * This computes a spherical linear interpolation between this
     * quaternion and the passed in target quaternion.
     *
     * @param q2               the target quaternion
     * @param changeAmnt       float value between 0.0 - 1.0 representing the
     * percent change between this quaternion and the
     * target.  For instance, 0.75 would be 75% of the
     * way between this quaternion and the target.
     * @return the new quaternion representing the Spherical linear interpolation
     */
    fun slerp(
        q2: MyQuaternion,
        changeAmnt: Float
    ): MyQuaternion {
        var target = q2
        var targetWeight = changeAmnt

        // Exactly equal inputs return this for any t.
        if (x == q2.x && y == q2.y && z == q2.z && w == q2.w) {
            return this
        }
        var result = x * target.x + y * target.y + z * target.z + w * target.w
        // q and -q are the same rotation. Flipping the sign takes the shorter arc.
        if (result < 0.0f) {
            target = target.negate()
            result = -result
        }
        var oneMinusChange = 1.0f - targetWeight
        // When the dot product is at least 0.9, plain linear weights 1 - t and t are used, because
        // sin(theta) near zero would amplify error. That result is not renormalized.
        if (1.0f - result > 0.1f) {
            val theta = kotlin.math.acos(result)
            val invSinTheta = 1.0f / kotlin.math.sin(theta)
            oneMinusChange = kotlin.math.sin(((1.0f - targetWeight) * theta)) * invSinTheta
            targetWeight = kotlin.math.sin((targetWeight * theta)) * invSinTheta
        }
        return MyQuaternion(
            x = oneMinusChange * x + targetWeight * target.x,
            y = oneMinusChange * y + targetWeight * target.y,
            z = oneMinusChange * z + targetWeight * target.z,
            w = oneMinusChange * w + targetWeight * target.w,
        )
    }

    fun toAngles(angles: FloatArray?): FloatArray {
        // A null array allocates a new one. Otherwise the passed array is filled and returned.
        val anglesLocal = if (angles == null) {
            FloatArray(3)
        } else {
            require(angles.size == 3) { "Angles array must have three elements" }
            angles
        }
        val sqw = w * w
        val sqx = x * x
        val sqy = y * y
        val sqz = z * z
        val unit = sqx + sqy + sqz + sqw // if normalized is one, otherwise is correction factor
        val test = x * y + z * w
        // 0.499 * unit corresponds to an attitude of about 86.4 degrees. Beyond that, heading and
        // bank cannot be separated, so bank is forced to 0.
        if (test > 0.499 * unit) { // singularity at north pole
            anglesLocal[1] = 2f * kotlin.math.atan2(x, w)
            anglesLocal[2] = HALF_PI
            anglesLocal[0] = 0f
        } else if (test < -0.499 * unit) { // singularity at south pole
            anglesLocal[1] = -2f * kotlin.math.atan2(x, w)
            anglesLocal[2] = -HALF_PI
            anglesLocal[0] = 0f
        } else {
            anglesLocal[1] = kotlin.math.atan2(
                2f * y * w - 2f * x * z,
                sqx - sqy - sqz + sqw
            ) // roll or heading (z-axis rotation)
            anglesLocal[2] = kotlin.math.asin(
                2f * test / unit
            ) // pitch or attitude (y-axis rotation)
            anglesLocal[0] = kotlin.math.atan2(
                2f * x * w - 2f * y * z,
                -sqx + sqy - sqz + sqw
            ) // yaw or bank (x-axis rotation)
        }


        // Order is [bank about x, heading, attitude].
        return anglesLocal
    }

    fun toEuler(): EulerAngles {


        val sqx = x * x
        val sqy = y * y
        val sqz = z * z
        val sqw = w * w

        val roll = kotlin.math.atan2(2f * (w * x + y * z), (sqw - sqx - sqy + sqz))
        val test = (-2f) * (x * z - y * w)
        // Rounding can push test slightly past plus or minus 1, where asin would return NaN, so it
        // is clamped.
        val pitch = when {
            test <= -1f -> -HALF_PI
            test >= 1f -> HALF_PI
            else -> kotlin.math.asin(test)
        }
        val yaw = kotlin.math.atan2(2f * (w * z + x * y), (sqw + sqx - sqy - sqz))
        // The argument order is roll, pitch, yaw.
        return EulerAngles(roll, pitch, yaw)
    }

    /**
     * <code>toAxes</code> creates an array of Vector3f objects. Each Vector3f represents an axis of rotation.
     *
     * @return an array of Vector3f objects.
     */
    fun toAxes(): Array<Vector3f> {
        val matArray = toRotationMatrix3f()

        val axis = arrayOf(Vector3f(), Vector3f(), Vector3f())

        for (i in 0..2) {
            // axis[j] receives column j of the row-major matrix.
            axis[0].getPoints()[i] = matArray[i * 3]
            axis[1].getPoints()[i] = matArray[i * 3 + 1]
            axis[2].getPoints()[i] = matArray[i * 3 + 2]
        }
        return axis
    }

    override fun toString(): String {
        // Printed in x, y, z, w order, with w last.
        return "$x, $y, $z, $w"
    }

    fun toArray(): FloatArray {
        // Order is x, y, z, w, which dot() relies on.
        return floatArrayOf(x, y, z, w)
    }
}
