/*
 * Static helpers that build a model matrix in place with android.opengl.Matrix. They reset it to
 * identity, then translate, rotate and scale, each step multiplying onto the right of the current
 * matrix. The net effect on a vertex is scale first, then rotation about X, Y and Z in that order,
 * then translation. A string hash that repeats the String.hashCode formula sits alongside them.
 */
package ru.elvetec.gamelib

import android.opengl.Matrix

class GLESProgramFactory {
    companion object {

        @JvmStatic
        fun resetModelMatrix(mModelMatrix: FloatArray?) {
            Matrix.setIdentityM(mModelMatrix, 0);
        }

        @JvmStatic
        fun createModelMatrix(modelMatrix:FloatArray?, xPosition: Float, yPosition: Float, zPosition: Float,
                              xRotation: Float, yRotation: Float, zRotation: Float,
                              xSize: Float, ySize: Float, zSize: Float){
            resetModelMatrix(modelMatrix)
            moveMatrix(xPosition, yPosition, zPosition, modelMatrix)
            rotateMatrix(xRotation, yRotation, zRotation, modelMatrix)
            scaleMatrix(xSize, ySize, zSize, modelMatrix)
        }

        //Основано на String.hashCode()
        @JvmStatic
        fun hashCode(s:String): Int {
            // Same recurrence as String.hashCode, h = h * 31 + char code with Int overflow
            // wrapping; "ab" gives 97 * 31 + 98 = 3105, and an empty string gives 0.
            var h = 0
            val len = s.length
            if (len > 0) {
                for (i in 0 until len) {
                    val c = s[i]
                    h = h*31 + c.code
                }
            }
            return h
        }

        @JvmStatic
        fun moveMatrix(xPosition: Float, yPosition: Float, zPosition: Float,mModelMatrix: FloatArray?){
            Matrix.translateM(mModelMatrix, 0, xPosition, yPosition, zPosition);
        }

        @JvmStatic
        fun scaleMatrix(xSize: Float, ySize: Float, zSize: Float,mModelMatrix: FloatArray?){
            // Scaling by 1 on every axis leaves the matrix unchanged, so that case skips the call;
            // rotations of 0 are skipped the same way below.
            if (!(xSize==1f && ySize==1f && zSize ==1f)) Matrix.scaleM(mModelMatrix, 0, xSize, ySize, zSize)
        }

        fun rotateMatrix(xRotation: Float, yRotation: Float, zRotation: Float, mModelMatrix: FloatArray?) {
            if (zRotation!=0f) Matrix.rotateM(mModelMatrix, 0, zRotation, 0f, 0f, 1f);
            if (yRotation!=0f) Matrix.rotateM(mModelMatrix, 0, yRotation, 0f, 1f, 0f);
            if (xRotation!=0f) Matrix.rotateM(mModelMatrix, 0, xRotation, 1f, 0f, 0f);
        }
    }


}
