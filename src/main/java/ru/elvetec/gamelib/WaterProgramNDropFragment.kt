/*
 * Renders water whose texture lookup is bent by a global sine wave plus one radial ripple per
 * drop. The fragment shader text is generated once, with a vec3 uniform and a wave() term for each
 * slot of drop_xy_power, so the drop count is fixed at construction. After linking,
 * loadUniformsAndAttributes resolves those uniforms by the generated names, and loadForAllNodes
 * then uploads each drop's current position and power.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import kotlin.math.PI
import kotlin.math.min

public class WaterProgramNDropFragment(myRenderer: MyRenderer,  timeArray: FloatArray,  val dropArrays: Array<out List<FloatArray>>,  val radius: Float = 12f,  val wavePeriod: Float = 0.5f,  recomendedTexturePeriod: Float = 20f,  val dropsCount: Int = dropArrays[0].size,  scale: Float = 1f,  wavePower: Float = 0.01f) : WaterProgram(myRenderer, timeArray, recomendedTexturePeriod, wavePower, 2f*PI.toFloat()*scale) {
    // Расположения uniform-переменных drop_xy_powerN, по одной на каплю
    public var drop_xy_power: IntArray

    /**
     * Must stay above fs: properties initialise in declaration order, and fs sizes its uniform
     * list from this array. The drops are the entries of dropArrays[0]; only min(dropsCount,
     * dropArrays[0].size) of them get a uniform.
     */
    init {
        drop_xy_power = IntArray(min(dropsCount, dropArrays[0].size))
    }

    public override val vs: String = "precision highp float;\n" +
        "\n" +
        " attribute  vec4 aVertexCoord0;\n" +
        " uniform  mat4 u_modelMatrix;\n" +
        " uniform  mat4 u_VPM;\n" +
        " uniform  vec2 moveVec;\n" +
        " varying  vec2 vPosition;\n" +
        "void main(){\n" +
        " vec4 vertexPosition=u_modelMatrix*aVertexCoord0;\n" +
        "vPosition=vertexPosition.xy-moveVec;\n" +
        "gl_Position = u_VPM*vertexPosition;\n" +
        "}\n"

    /**
     * wave() pushes the lookup away from the drop along the unit direction, scaled by max(0,
     * radius - distance), the drop's power, 0.02 and an outward sine of wavelength wavePeriod;
     * with radius 12, power 1 and a fragment 4 units away the amplitude is 8*0.02 = 0.16, and at
     * 12 units or more it is zero. wavePower and scale are the constructor arguments, baked in as
     * literals.
     */
    public override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
        "precision highp float;\n" +
        "#else\n" +
        "precision mediump float;\n" +
        "#endif\n" +
        "\n" +
        " uniform  sampler2D texture0;\n" +
        " uniform  float time;\n" +
        drop_xy_power.indices.joinToString(separator = "") {
            " uniform  vec3 drop_xy_power" +
                    it +
                    ";\n"
        } +
        " varying  vec2 vPosition;\n" +
        "vec2 wave(vec2 vPosition,vec3 xy_power){vec2 drop = vPosition-xy_power.xy;\n" +
        "float dropLength=length(drop);\n" +
        "return drop/dropLength*max(0.0,${radius}-dropLength)*xy_power.z*0.02*sin(time*5.0-dropLength*${2f*PI/wavePeriod});\n" +
        "}\n" +
        "void main(){\n" +
        "gl_FragColor = texture2D(texture0, vPosition/${texturePeriod} +($wavePower*sin(time+vPosition.x/${scale}))" +
        drop_xy_power.indices.joinToString(separator = "") {
            "+wave(vPosition.xy,drop_xy_power" +
                    it +
                    ")"
        } +
        ");\n" +
        "}\n"

    public override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        for ((index, location) in drop_xy_power.withIndex()) {
            // Drop data is reread from dropArrays[0] on every call, so editing those FloatArrays
            // moves drops without rebuilding the shader; a drop (10, 5, 1) with sdvigVec2 (2, 3)
            // is sent as (8, 2, 1).
            GLES20.glUniform3fv(location,1,floatArrayOf((dropArrays[0][index][0] -sdvigVec2[0]),(dropArrays[0][index][1] -sdvigVec2[1]),dropArrays[0][index][2]),0)
        }
    }

    public override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        drop_xy_power.indices.forEach { index ->
            drop_xy_power[index] = GLES20.glGetUniformLocation(intArray!![0],("drop_xy_power" +
                    index))
        }
    }

}
