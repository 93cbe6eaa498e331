/*
 * Shader program that draws each node's mesh as textured, twinkling point sprites.
 * loadUniformsAndAttributes looks up the locations first. loadForAllNodes then sets the uniforms
 * every node shares, and loadNode sets each node's matrix, colour, size and texture. It returns
 * the vertex count to draw, or null to skip the node. Each vertex gets its own phase in a 30-frame
 * cycle, which drives its rotation, size and flash.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20.*
import kotlin.math.min

open class Iskri(myRenderer: MyRenderer): AnyProgram(myRenderer) {
    /**
     * -1 means a location has not been looked up yet, and GLES ignores glUniform calls at location
     * -1.
     */
    var u_modelMatrix=-1
    var u_VPM=-1
    var u_NodeColor=-1
    var u_eyePos=-1
    var u_maxPixelSize=-1
    var u_screenSizeMin=-1
    var u_k=-1
    var time=-1
    var texture0=-1
    var aVertexCoord0=-1
    init {
        // Points mode is needed because the shaders rely on gl_PointSize and gl_PointCoord.
        drawMode = GL_POINTS
    }
    /**
     * The vertex position shifts the phase, so the points twinkle out of step. A point shrinks to
     * zero at phase 0.5, and above 0.9 its colour rises by up to 2.0. Size is the shorter screen
     * side times maxPixelSize, divided by distance times u_k: 1080 × 0.05 at distance 2 with k 1
     * gives 27 px before sizeScale.
     */
    override val vs: String = "precision highp float;\n\n attribute  vec4 aVertexCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n uniform lowp vec4 u_NodeColor;\n uniform lowp float maxPixelSize;\n uniform lowp vec3 u_EyePos;\n uniform lowp float screenSizeMin;\n uniform lowp float u_k;\n uniform lowp float time;\n varying lowp vec4 vVertexColor;\n varying lowp vec4 rotationMat2;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition=u_modelMatrix*vertexPosition;\n lowp float phase=fract(time+aVertexCoord0.x*107.0+aVertexCoord0.y*31.0);\n lowp float turn=phase*6.2831855;\n lowp float sin_factor=sin(turn);\n lowp float cos_factor=cos(turn);\n lowp vec4 vertexColor=u_NodeColor;\nvertexColor.rgb += max(0.0,(phase-0.9)*20.0);\n lowp float sizeScale=abs(phase-0.5)*2.0;\n lowp float pointSize=screenSizeMin * maxPixelSize;\n               lowp float dist = length(u_EyePos-vertexPosition.xyz);\n                pointSize /= dist*u_k;\n               \n            \npointSize*=sizeScale;\nvVertexColor=vertexColor;\nrotationMat2=vec4(cos_factor,sin_factor,-sin_factor,cos_factor);\ngl_PointSize=pointSize;\ngl_Position = u_VPM*vertexPosition;\n}\n"
    /**
     * Turns the texture coordinates about the sprite centre (0.5, 0.5) by the vertex's angle
     * before sampling, then tints the result by the vertex colour.
     */
    override val fs: String = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying lowp vec4 vVertexColor;\n varying lowp vec4 rotationMat2;\nvoid main(){\n\n  vec2 textureCoordinate0=gl_PointCoord;\ntextureCoordinate0=(textureCoordinate0-0.5)*mat2(rotationMat2)+0.5;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\npixelColor*=vVertexColor;\ngl_FragColor = pixelColor;\n}\n"

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        glUniform3fv(u_eyePos,1,viewProjectionControl.viewParams.eyePosition.getPoints(),0)
        val screenSizeMin0 = min(myRenderer.width,myRenderer.height)*1f
        glUniform1f(u_k,viewProjectionControl.projection.k)
        glUniform1f(u_screenSizeMin,screenSizeMin0)
        glUniformMatrix4fv(u_VPM,1, false,viewProjectionControl.vpm,0)
        // Runs from 0 to 29/30 and repeats every 30 frames; frame 45 gives 15/30 = 0.5.
        glUniform1f(time,(myRenderer.frame%30)/30f)
        glUniform1i(texture0,0)
    }


    override fun loadNode(node: Node): Int? {
        // A node with no GL texture, or whose frame0 has no mesh, is skipped by returning null
        // before any uniform is set.
        val glesTexture = node.texture?.getGLESTexture() ?: return null
        val mesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null
        glUniformMatrix4fv(u_modelMatrix,1, false,node.modelMatrix,0)
        glUniform4fv(u_NodeColor,1,node.color,0)
        glUniform1f(u_maxPixelSize,node.iskriSize)
        // Unit 0 matches the sampler value 0 set in loadForAllNodes.
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D,glesTexture)
        mesh.passVBO(this,aVertexCoord0)
        return mesh.vertexes
    }

    override fun loadUniformsAndAttributes() {
        // Some lookup strings differ from the field names, for example u_eyePos uses "u_EyePos"
        // and u_maxPixelSize uses "maxPixelSize". Each string must match the shader source
        // exactly.
        u_modelMatrix = glGetUniformLocation(intArray!![0],"u_modelMatrix")
        u_VPM = glGetUniformLocation(intArray!![0],"u_VPM")
        u_NodeColor = glGetUniformLocation(intArray!![0],"u_NodeColor")
        u_eyePos = glGetUniformLocation(intArray!![0],"u_EyePos")
        u_maxPixelSize = glGetUniformLocation(intArray!![0],"maxPixelSize")
        u_screenSizeMin = glGetUniformLocation(intArray!![0],"screenSizeMin")
        u_k = glGetUniformLocation(intArray!![0],"u_k")
        time = glGetUniformLocation(intArray!![0],"time")
        texture0 = glGetUniformLocation(intArray!![0],"texture0")
        aVertexCoord0=glGetAttribLocation(intArray!![0],"aVertexCoord0")

    }
}
