/*
 * A mutable three-component float vector for game math, stored in a private three-element array.
 * Operators (plus, minus, times, div) and vectornoeUmnozenie return new vectors and leave their
 * operands unchanged. add, subtract, multiplyByScalar, normalize, random, the rotations and the
 * set methods change this vector in place, and most of them return this so calls can be chained.
 * getPoints and toArray hand out the backing array itself, so writes through it change the vector.
 */
package ru.elvetec.gamelib

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

open class Vector3f() {
    /**
     * Holds x, y and z at indices 0, 1 and 2. Most methods read and write this array directly,
     * which bypasses any subclass override of x, y or z; plus, minus, div, times, equals and
     * rotateVectorAroundVector go through the properties instead.
     */
    private val points = FloatArray(3)

    open var x
        get() = points[0]
        set(value) {
            points[0] = value
        }

    open var y
        get() = points[1]
        set(value) {
            points[1] = value
        }

    open var z
        get() = points[2]
        set(value) {
            points[2] = value
        }

    /**
     * A null array or missing entries give 0 and extra entries are ignored; for example,
     * floatArrayOf(2f) gives (2,0,0).
     */
    constructor(value: FloatArray?) : this() {
        points[0] = value?.getOrNull(0) ?: 0.0f
        points[1] = value?.getOrNull(1) ?: 0.0f
        points[2] = value?.getOrNull(2) ?: 0.0f
    }

    constructor(x: Int, y: Int, z: Int) : this() {
        points[0] = x.toFloat()
        points[1] = y.toFloat()
        points[2] = z.toFloat()
    }

    constructor(x: Double, y: Double, z: Double) : this() {
        points[0] = x.toFloat()
        points[1] = y.toFloat()
        points[2] = z.toFloat()
    }

    constructor(x: Float = 0f, y: Float = 0f, z: Float = 0f) : this() {
        points[0] = x
        points[1] = y
        points[2] = z
    }

    /**
     * Kotlin picks this overload over the defaulted one for a single Float argument, so
     * Vector3f(2f) is (2,2,2).
     */
    constructor(value: Float) : this() {
        points[0] = value
        points[1] = value
        points[2] = value
    }

    /**
     * Unlike the FloatArray constructor, this one needs at least three entries; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    constructor(value: DoubleArray) : this() {
        points[0] = value[0].toFloat()
        points[1] = value[1].toFloat()
        points[2] = value[2].toFloat()
    }

    /**
     * Copies the values, so later changes to either vector do not reach the other.
     */
    constructor(vector: Vector3f) : this() {
        val pV = vector.points
        points[0] = pV[0]
        points[1] = pV[1]
        points[2] = pV[2]
    }

    operator fun plus(summand: Vector3f): Vector3f {
        return Vector3f(x + summand.x, y + summand.y, z + summand.z)
    }

    /**
     * Changes this vector and returns Unit, unlike add(Vector3f), which returns this for chaining.
     */
    fun add(summand: Float) {
        points[0] += summand
        points[1] += summand
        points[2] += summand
    }

    fun add(summand: Vector3f): Vector3f {
        points[0] += summand.points[0]
        points[1] += summand.points[1]
        points[2] += summand.points[2]
        return this
    }


    operator fun minus(vector: Vector3f): Vector3f {
        return Vector3f(x - vector.x, y - vector.y, z - vector.z)
    }


    fun subtract(subtrahend: Vector3f): Vector3f {
        points[0] -= subtrahend.points[0]
        points[1] -= subtrahend.points[1]
        points[2] -= subtrahend.points[2]
        return this
    }

    /**
     * Dividing by 0f follows float rules and gives Infinity or NaN components instead of throwing.
     */
    fun div(f: Float) = Vector3f(x / f, y / f, z / f)

    /**
     * The x and y squares are summed as floats and z squared is added in double; for example,
     * (3,4,0) gives 5.
     */
    fun getLength(): Float {
        val (x, y, z) = points
        return sqrt((x * x + y * y).toDouble() + z * z).toFloat()
    }

    /**
     * Delegates to vectornoeUmnozenie, so the result always has unit length.
     */
    fun getRotationVector(vector: Vector3f): Vector3f {
        return vectornoeUmnozenie(vector)
    }

    fun multiplyByScalar(scalar: Float): Vector3f {
        points[0] *= scalar
        points[1] *= scalar
        points[2] *= scalar
        return this
    }

    /**
     * A length of 0 or NaN fails the test and turns the vector into (1,0,0) instead of dividing by
     * zero.
     */
    fun normalize(): Vector3f {
        val (x, y, z) = this.points
        val length = sqrt((x * x + y * y + z * z).toDouble())

        if (length > 0.0) {
            points[0] = (points[0] / length).toFloat()
            points[1] = (points[1] / length).toFloat()
            points[2] = (points[2] / length).toFloat()
        } else {
            points[0] = 1.0f
            points[1] = 0.0f
            points[2] = 0.0f
        }
        return this
    }


    // Rotates by the quaternion of the given angle around the axis (xi, yi, zi)
    fun rotate(angle: Double, xi: Int, yi: Int, zi: Int) {
        // wi is sin(angle/2), which scales the axis; ri is cos(angle/2), the scalar part. The axis
        // is not normalized here, so only a unit axis gives a pure rotation.
        val angle2 = angle / 2.0
        val wi = sin(angle2).toFloat()
        val ri = cos(angle2).toFloat()

        var i = 0
        // Steps three floats at a time; with the three-element array the loop runs once.
        while (i < points.size) {
            val xx = points[i]
            val yy = points[i + 1]
            val zz = points[i + 2]

            val x1 = xi * wi
            val y1 = yi * wi
            val z1 = zi * wi

            // Applies the quaternion rotation matrix to the old values in xx, yy and zz, all read
            // before any write. Example: angle π/2 about (0,0,1) gives z1 = ri = √½, so (1,0,0)
            // becomes (0,-1,0).
            val x2 = (1.0f - (2.0f * y1 * y1) - (2.0f * z1 * z1)) * xx + (2.0f * x1 * y1 + 2.0f * ri * z1) * yy + (2.0f * x1 * z1 - 2.0f * y1 * ri) * zz

            val y2 = (2.0f * x1 * y1 - 2.0f * z1 * ri) * xx + (1.0f - (2.0f * x1 * x1) - (2.0f * z1 * z1)) * yy + (2.0f * y1 * z1 + 2.0f * x1 * ri) * zz

            val z2 = (2.0f * x1 * z1 + 2.0f * y1 * ri) * xx + (2.0f * y1 * z1 - 2.0f * x1 * ri) * yy + (1.0f - (2.0f * x1 * x1) - (2.0f * y1 * y1)) * zz

            points[i] = x2
            points[i + 1] = y2
            points[i + 2] = z2
            i += 3
        }
    }

    // Rotates by the quaternion of the given angle around the axis (xi, yi, zi)
    fun rotate(angle: Double, xi: Double, yi: Double, zi: Double) {
        val angle2 = angle / 2.0
        // Sine and cosine are rounded through Float, so these factors match the Int overload even
        // though the rest runs in Double.
        val wi = sin(angle2).toFloat().toDouble()
        val ri = cos(angle2).toFloat().toDouble()

        var i = 0
        while (i < points.size) {
            val xx = points[i].toDouble()
            val yy = points[i + 1].toDouble()
            val zz = points[i + 2].toDouble()

            val x1 = xi * wi
            val y1 = yi * wi
            val z1 = zi * wi

            val x2 = (1.0 - (2.0 * y1 * y1) - (2.0 * z1 * z1)) * xx + (2.0 * x1 * y1 + 2.0 * ri * z1) * yy + (2.0 * x1 * z1 - 2.0 * y1 * ri) * zz

            val y2 = (2.0 * x1 * y1 - 2.0 * z1 * ri) * xx + (1.0 - (2.0 * x1 * x1) - (2.0 * z1 * z1)) * yy + (2.0 * y1 * z1 + 2.0 * x1 * ri) * zz

            val z2 = (2.0 * x1 * z1 + 2.0 * y1 * ri) * xx + (2.0 * y1 * z1 - 2.0 * x1 * ri) * yy + (1.0 - (2.0 * x1 * x1) - (2.0 * y1 * y1)) * zz

            points[i] = x2.toFloat()
            points[i + 1] = y2.toFloat()
            points[i + 2] = z2.toFloat()
            i += 3
        }
    }

    open fun setXYZ(x: Float, y: Float, z: Float) {
        points[0] = x
        points[1] = y
        points[2] = z
    }

    fun set(source: FloatArray) {
        // Copies the first three entries; a shorter source throws from System.arraycopy.
        System.arraycopy(source, 0, points, 0, 3)
    }

    open fun set(source: Vector3f) {
        set(source.points)
    }

    override fun toString(): String {
        return "X:" + this.points[0] + " Y:" + this.points[1] + " Z:" + this.points[2]
    }

    operator fun times(f: Float) = Vector3f(x * f, y * f, z * f)

    /**
     * Multiplies component by component; it is neither a dot product nor a cross product.
     */
    operator fun times(vector: Vector3f) = Vector3f(x * vector.x, y * vector.y, z * vector.z)

    /**
     * Gives the normalized cross product of the argument with this. Example: this=(1,0,0) and
     * a=(0,1,0) give (0,0,-1). Parallel or zero inputs give a zero vector, which normalize turns
     * into (1,0,0).
     */
    fun vectornoeUmnozenie(a: Vector3f) = Vector3f(z * a.y - y * a.z, x * a.z - z * a.x, y * a.x - x * a.y).normalize()

    fun dotProduct(inputVec: Vector3f): Float {
        var res = 0.0f
        res += this.points[0] * inputVec.points[0]
        res += this.points[1] * inputVec.points[1]
        res += this.points[2] * inputVec.points[2]

        return res
    }

    /**
     * Returns the live backing array, not a copy.
     */
    fun getPoints() = points

    override fun equals(other: Any?): Boolean {
        // Compares exactly, with no tolerance.
        return if (other !is Vector3f) false
        else x == other.x && y == other.y && z == other.z
    }

    fun ugolMezdeVectorami(vector: Vector3f): Float {
        //Функция рассчитывает угол между двумя векторами
        val U1 = Vector3f(vector).normalize()
        // Both vectors are copies, so normalizing them leaves this and the argument unchanged.
        val U2 = Vector3f(this).normalize()
        val chord = U1 - U2
        // Between unit vectors the chord is 2·sin(θ/2), so θ = 2·asin(|chord|/2). Example:
        // perpendicular vectors give a chord of √2, asin(√2/2) = π/4, and the result is π/2
        // radians.
        return (Math.asin((chord.getLength() / 2).toDouble()) * 2).toFloat()
    }

    fun toArray() = points

    // Sets a random direction of unit length
    fun random(): Vector3f {
        // Each component lies in [-0.5, 0.5) before normalizing.
        points[0] = Random.nextFloat() - 0.5f
        points[1] = Random.nextFloat() - 0.5f
        points[2] = Random.nextFloat() - 0.5f

        normalize()
        if (getLength() == 0f) points[1] = 1f

        return this
    }

    // Rodrigues' rotation around the given axis by theta
    fun rotateVectorAroundVector(axis: Vector3f, theta: Double) {
        // Computes v·cosθ + (axis×v)·sinθ + axis·(axis·v)·(1−cosθ), which expects a unit axis.
        // Example: axis (0,0,1) with θ=π/2 turns (1,0,0) into (0,1,0), the opposite sense to
        // rotate for the same angle.
        val x: Double = axis.x.toDouble()
        val y: Double = axis.y.toDouble()
        val z: Double = axis.z.toDouble()
        val cosTheta = cos(theta)
        val sinTheta = sin(theta)
        val oneMinusCos = 1.0 - cosTheta
        val x1 = ((this.z * y + -z * this.y) * sinTheta
                + (this.x * cosTheta + (this.z * z + (this.y * y + this.x * x)) * x * oneMinusCos)).toFloat()
        val y1 = ((this.x * z - x * this.z) * sinTheta
                + (this.y * cosTheta + (this.z * z + (this.y * y + x * this.x)) * y * oneMinusCos)).toFloat()
        val z1 = ((this.y * x + -y * this.x) * sinTheta
                + (this.z * cosTheta + (this.z * z + (this.y * y + this.x * x)) * z * oneMinusCos)).toFloat()

        if (x1 == Float.NaN) return
        if (y1 == Float.NaN) return
        if (z1 == Float.NaN) return

        // All three results are computed before any write, and writing through the properties runs
        // any subclass setters.
        this.x = x1
        this.y = y1
        this.z = z1
    }

}
