/*
 * Draws water that fades out with horizontal distance from the camera eye. The vertex shader
 * passes two positions: vPosition, shifted by moveVec, for the texture lookup, and the unshifted
 * vPositionReal for the distance test. Uniform locations are resolved in loadUniformsAndAttributes
 * and must be in place before loadForAllNodes uploads the eye position and pelena[0].
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

/**
 * Вода, которая растворяется с удалением от камеры (по x и y): до расстояния pelena[0] она непрозрачна,
 * а к 1.5*pelena[0] становится полностью прозрачной
 */
public open class WaterProgramPelena(myRenderer: MyRenderer, timeArray: FloatArray, val pelena: FloatArray, recomendedTexturePeriod: Float = 20f, wavePower: Float = 0.01f) : WaterProgram(myRenderer, timeArray, recomendedTexturePeriod) {
    /**
     * Uniform locations; both stay -1 until loadUniformsAndAttributes runs.
     */
    public var pelenaDist: Int = -1
    public var u_eyePos: Int = -1

    public override val vs: String = "precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform  vec2 moveVec;\n" +
            " varying  vec2 vPosition;\n" +
            " varying  vec2 vPositionReal;\n" +
            "void main(){\n" +
            "\n" +
            "vec4 vertexPosition=u_modelMatrix*aVertexCoord0;\n" +
            "vPosition=vertexPosition.xy-moveVec;\n" +
            "vPositionReal=vertexPosition.xy;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    public override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " uniform  float time;\n" +
            " uniform  float pelenaDist;\n" +
            " uniform  vec3 u_eyePos;\n" +
            " varying  vec2 vPosition;\n" +
            " varying  vec2 vPositionReal;\n" +
            "void main(){\n" +
            " vec4 pixelColor=texture2D(texture0, vPosition/${texturePeriod}+$wavePower*sin(time+vPosition.x));\n" +
            "pixelColor.a *= clamp(1.0 - (length(vPositionReal.xy-u_eyePos.xy)-pelenaDist)/(pelenaDist*0.5),0.0,1.0);\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"

    public override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniform3fv(u_eyePos,1,viewProjectionControl.viewParams.eyePosition.getPoints(),0)
        // Only pelena[0] is read, and it is read on every call, so changing it alters the fade
        // distance without rebuilding the shader.
        GLES20.glUniform1fv(pelenaDist,1,pelena,0)
    }

    public override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        pelenaDist = GLES20.glGetUniformLocation(intArray!![0],"pelenaDist")
        u_eyePos = GLES20.glGetUniformLocation(intArray!![0],"u_eyePos")
    }

}
