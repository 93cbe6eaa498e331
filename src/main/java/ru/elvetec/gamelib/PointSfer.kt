/*
 * Holds a point in spherical coordinates r, theta and phi, built from a DoubleArray, FloatArray or
 * Vector3f and turned back into Cartesian form by toDecart or toVector. getRotation joins
 * getRotationVector and getRotationValue into an axis and angle between this point's direction and
 * a given vector, packed as [x, y, z, angle].
 */
package ru.elvetec.gamelib

class PointSfer {
    var r: Double = 0.0
    var theta: Double = 0.0
    var phi: Double = 0.0



    constructor(point: DoubleArray){
        // theta is the angle from +z in [0, π] and phi the angle in the xy-plane in (-π, π]. For
        // example, (1, 1, 0) gives r = √2, theta = π/2, phi = π/4.
        this.r =  Math.sqrt(point[0]*point[0] + point[1]*point[1] + point[2]*point[2])
        this.theta =  Math.atan2(Math.sqrt(point[0]*point[0] + point[1]*point[1]), point[2])
        this.phi =  Math.atan2(point[1], point[0])

    }

    constructor(vector: Vector3f){
        // r is read after normalize, so it is the unit length, not the input's own length.
        val v = Vector3f(vector).normalize()
        this.r =  v.getLength().toDouble()
        this.theta =  Math.atan2(Math.sqrt(v.x*v.x + v.y.toDouble()*v.y), v.z.toDouble())
        this.phi =  Math.atan2(v.y.toDouble(), v.x.toDouble())

    }
    constructor(point: FloatArray){
        this.r =  Math.sqrt((point[0]*point[0] + point[1]*point[1]).toDouble() + point[2]*point[2])
        this.theta =  Math.atan2(Math.sqrt(point[0]*point[0] + point[1].toDouble()*point[1]), point[2].toDouble())
        this.phi =  Math.atan2(point[1].toDouble(), point[0].toDouble())

    }

    fun getRotation(vector: Vector3f): DoubleArray {
        val v1 = Vector3f(vector)
        // getRotationVector runs first and normalizes v1, so getRotationValue then measures
        // between two unit vectors.
        val rotationVector = getRotationVector(v1)
        val rotationValue = getRotationValue(v1)
        return(doubleArrayOf(rotationVector.x.toDouble(), rotationVector.y.toDouble(), rotationVector.z.toDouble(), rotationValue.toDouble()))
    }

    fun getRotationValue(vector: Vector3f):Float{
        val v =Vector3f(vector )
        v.subtract(this.toVector().normalize())
        // The chord c between two unit vectors gives the angle 2·asin(c/2): perpendicular vectors
        // give c = √2, so π/2, and opposite ones give c = 2, so π.
        return ((2*Math.asin(v.getLength()/2.0)).toFloat())
    }
    fun getRotationVector(vector: Vector3f): Vector3f {
        // This normalizes the caller's own vector.
        vector.normalize()
        val v1 = this.toVector()
        v1.normalize()
        return (v1.vectornoeUmnozenie(vector))
    }

    fun toDecart():DoubleArray{
        var result = doubleArrayOf(0.0,0.0,0.0)
        // This is the inverse of the constructors, so (r, theta, phi) from (1, 1, 0) maps back to
        // (1, 1, 0).
        result[0] = r* Math.cos(phi) * Math.sin(theta)
        result[1]=r* Math.sin(phi) * Math.sin(theta)
        result[2]=r*Math.cos(theta)
        return(result)
    }

    fun toVector(): Vector3f {
        return( Vector3f(
            r* Math.cos(phi) * Math.sin(theta),
            r* Math.sin(phi) * Math.sin(theta),
            r*Math.cos(theta)))
    }

    fun turnVector(vector: Vector3f){
        // Order matters: the rotation by -theta about the y axis comes before the rotation by -phi
        // about z.
        vector.rotate(-theta,0,1,0)
        vector.rotate(-phi,0,0,1)
    }
}
