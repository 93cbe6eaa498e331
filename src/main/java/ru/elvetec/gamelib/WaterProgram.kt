/*
 * Draws textured surfaces with a wave distortion using a GLSL ES 2.0 program.
 * loadUniformsAndAttributes fetches locations once the program exists. Each frame, loadForAllNodes
 * sets the camera matrix, texture unit, shift and time and clears the caches. loadNode then runs
 * per node, binding its texture and mesh only when they differ from the previous node's. The
 * fragment shader samples the texture at world xy over texturePeriod plus a sine offset driven by
 * time.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.roundToInt

open class WaterProgram(myRenderer: MyRenderer, val timeArray:FloatArray, recomendedTexturePeriod:Float=20f, var wavePower:Float=0.01f, sinPeriod:Float=2f*PI.toFloat()):AnyProgram(myRenderer) {
    /**
     * These locations stay -1 until loadUniformsAndAttributes runs, and GL ignores uniform writes
     * to location -1.
     */
    var u_modelMatrix:Int=-1
    var u_VPM:Int=-1
    var u_texture0:Int = -1
    var aVertexCoord0:Int=-1
    // период сдвига кратен периоду синуса в fs (sinPeriod, по умолчанию 2π) и не меньше его
    val sdvigPeriod:Float=(recomendedTexturePeriod/ sinPeriod).roundToInt().coerceAtLeast(1)*sinPeriod
    val texturePeriod:Float= sdvigPeriod
    var loadedTextureId:Int=-1
    var loadedMesh0:DrawableMesh?=null
    var moveVec:Int=-1
    var time:Int=-1
    /**
     * Holds the camera's x and y, each snapped down to a multiple of sdvigPeriod.
     */
    val sdvigVec2= floatArrayOf(0f, 0f)


    /**
     * Subtracting moveVec keeps vPosition near zero wherever the camera is. Because moveVec is a
     * multiple of the sine's period and of texturePeriod, the sine phase and the texture offset
     * are unchanged.
     */
    override val vs: String = """precision highp float;

            attribute  vec4 aVertexCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform  vec2 moveVec;
 varying  vec2 vPosition;
void main(){

vec4 vertexPosition=u_modelMatrix*aVertexCoord0;
vPosition=vertexPosition.xy-moveVec;
gl_Position = u_VPM*vertexPosition;
}
"""

    /**
     * texturePeriod and wavePower are written into the source text when the object is built, so
     * later changes to wavePower do not reach the shader.
     */
    override val fs: String = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 uniform  float time;
 varying  vec2 vPosition;
void main(){
 vec4 pixelColor=texture2D(texture0, vPosition/${texturePeriod}+${wavePower}*sin(time+vPosition.x));
gl_FragColor = pixelColor;
}
"""

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUniform1i(u_texture0, 0)
        GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
        loadedMesh0=null
        loadedTextureId=-1
        // floor keeps the shift at or below the eye, including for negative coordinates: x 25 with
        // period 18.85 gives 18.85, and x -5 gives -18.85.
        sdvigVec2[0]=floor(viewProjectionControl.viewParams.eyePosition.getPoints()[0]/sdvigPeriod)*sdvigPeriod
        sdvigVec2[1]=floor(viewProjectionControl.viewParams.eyePosition.getPoints()[1]/sdvigPeriod)*sdvigPeriod
        GLES20.glUniform2fv(moveVec,1, sdvigVec2, 0)
        // Only timeArray[0] is sent, and it is read fresh on each frame.
        GLES20.glUniform1fv(time,1,timeArray,0)

    }

    /**
     * Returns null when the node has no texture, no GL texture, or no mesh at frame0; otherwise it
     * returns dMesh0.vertexes.
     */
    override fun loadNode(node: Node): Int? {
        val texture = node.texture ?: return null
        val textureId=texture.getGLESTexture() ?: return null
        val dMesh0=node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null

            // передаём матрицу модели
            GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
            // loadForAllNodes resets this cache, so the first node of a frame binds its texture,
            // and later nodes that share it skip the bind.
            if(loadedTextureId != textureId) {
                // активируем текстурный блок TEXTURE0
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                // подключаем текстуру к текстурному блоку
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
                loadedTextureId = textureId
            }
            if(loadedMesh0!=dMesh0) {
                dMesh0.passVBO(this,aVertexCoord0)
                loadedMesh0=dMesh0
            }

        return dMesh0.vertexes
    }

    /**
     * Must run after the program at intArray[0] is linked. The names must match the shader text,
     * and a name the shader lacks or does not use yields -1.
     */
    override fun loadUniformsAndAttributes() {
        u_modelMatrix= GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_VPM= GLES20.glGetUniformLocation(intArray!![0], "u_VPM")
        u_texture0= GLES20.glGetUniformLocation(intArray!![0], "texture0")
        aVertexCoord0= GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        moveVec=GLES20.glGetUniformLocation(intArray!![0],"moveVec")
        time=GLES20.glGetUniformLocation(intArray!![0],"time")
    }


}
