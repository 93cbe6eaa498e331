/*
 * Helpers for android.opengl.Matrix float arrays, angle conversion scaled around HALF_PI, and
 * packing floats into a native-order direct buffer for OpenGL.
 */
package ru.elvetec.gamelib

import android.opengl.Matrix
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI

/**
 * Multiplying by the origin (0, 0, 0, 1) keeps only the last column, elements 12 to 15 of the
 * column-major array, whose first three are the translation.
 */
fun FloatArray.getTranslation():Vector3f{
    val transedVertices=FloatArray(4)
    Matrix.multiplyMV(transedVertices, 0, this, 0, floatArrayOf(0f,0f,0f, 1f), 0)
    return Vector3f(transedVertices)
}

fun FloatArray.reset() = apply { Matrix.setIdentityM(this, 0)}

/**
 * Scales so that HALF_PI maps to 90; toRad is the inverse.
 */
fun Float.toDegrees() = this * 90/ HALF_PI

fun Float.toRad() = HALF_PI * this / 90

fun FloatArray.toFloatBuffer(): FloatBuffer {
    // Four bytes per float in native byte order; position is reset to 0 after put so readers start
    // at the first value.
    val mBuffer = ByteBuffer.allocateDirect(size*4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    mBuffer.put(this)
    (mBuffer as Buffer).position(0)
    return mBuffer
}

// Wraps an angle into [-PI, PI); 317.3008580125691 is 101 * PI
fun Float.turnRound():Float{
    return ((this+317.3008580125691) % (PI*2) - PI).toFloat()
}
