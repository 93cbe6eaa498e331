/*
 * Draws water that takes its texture period and the sine's horizontal scale from a uniform
 * computed at each draw, so variableScale[0] can change at runtime without regenerating the
 * shader; loadUniformsAndAttributes must resolve uParams before loadForAllNodes writes it.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import kotlin.math.PI

public open class WaterProgramVariableParams(myRenderer: MyRenderer, timeArray: FloatArray, val variableScale: FloatArray, recomendedTexturePeriod: Float = 20f, wavePower: Float = 0.01f) : WaterProgram(myRenderer, timeArray, recomendedTexturePeriod, wavePower) {
    public override val vs: String = "precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform  vec2 moveVec;\n" +
            " varying  vec2 vPosition;\n" +
            "void main(){\n" +
            "\n" +
            "vec4 vertexPosition=u_modelMatrix*aVertexCoord0;\n" +
            "vPosition=vertexPosition.xy-moveVec;\n" +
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
            " uniform  vec2 uParams;\n" +
            " varying  vec2 vPosition;\n" +
            "void main(){\n" +
            " vec4 pixelColor=texture2D(texture0, vPosition/uParams.x+$wavePower*sin(time+vPosition.x/uParams.y));\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"

    /**
     * Location of uParams; -1 until loadUniformsAndAttributes runs.
     */
    public var uParams: Int = -1

    public override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        variableScale[0].let {
            // Sends x = texturePeriod*s and y = 2π/s; with texturePeriod 20 and s = 2 this gives
            // (40, π), so the texture repeats every 40 units and the sine's argument grows by 1/π
            // per unit of x.
            GLES20.glUniform2f(uParams,(texturePeriod * it),(2f*PI.toFloat()/it))
        }
    }

    public override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        uParams = GLES20.glGetUniformLocation(intArray!![0],"uParams")
    }

}
