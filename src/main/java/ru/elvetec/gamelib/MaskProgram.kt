/*
 * A GLES 2.0 program that draws a node's texture through a mask texture. The vertex shader
 * transforms positions by the node's model matrix and passes the texture coordinates on. The
 * fragment shader reads both textures at the same coordinate. Uniform and attribute locations are
 * looked up once the program exists. loadForAllNodes then assigns the samplers to units 0 and 1
 * and resets the mesh cache. loadNode binds each node's data and returns its vertex count, or null
 * when something is not ready.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import android.opengl.GLES20.GL_TEXTURE0
import android.opengl.GLES20.GL_TEXTURE1
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.glActiveTexture
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glUniform1i
import android.opengl.GLES20.glUniformMatrix4fv

open class MaskProgram(myRenderer: MyRenderer) : AnyProgram(myRenderer) {

    /**
     * Each location stays -1 until loadUniformsAndAttributes fills it in.
     */
    public var u_modelMatrix = -1
    public var u_texture0 = -1
    public var u_texture1 = -1
    public var aVertexCoord0 = -1
    public  var aTextureCoord0 = -1
    override val vs = """
            precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
v_TexCoordinate0=aTextureCoord0;
gl_Position = vertexPosition;
}

        """
    /**
     * The mask's red channel fades alpha toward zero and brightens the RGB values by the same
     * amount. For example, r = 0.25 on an opaque pixel gives alpha 0.75 and adds 0.25 to each
     * color, while r = 1 makes the pixel fully transparent.
     */
    override val fs = """
precision mediump float;


 uniform  sampler2D texture0;
 uniform  sampler2D texture1;
 varying  vec2 v_TexCoordinate0;
void main(){

 lowp vec4 pixelColor=texture2D(texture0, v_TexCoordinate0);
 lowp vec4 maskPixel_1=texture2D(texture1, v_TexCoordinate0);
pixelColor.a=mix(pixelColor.a,0.0,maskPixel_1.r);
pixelColor.rgb+=maskPixel_1.r;
gl_FragColor = pixelColor;
}

            

        """

    override fun loadUniformsAndAttributes() {
        // intArray!![0] is passed as the program id for every lookup.
        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_texture0 = GLES20.glGetUniformLocation(intArray!![0], "texture0")
        u_texture1 = GLES20.glGetUniformLocation(intArray!![0], "texture1")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        aTextureCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord0")

    }
    /**
     * Left empty, so UI nodes are not drawn by this program.
     */
    override fun drawUINodes(nodes: List<Node>){
    }

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        // Sampler texture0 reads unit 0 and texture1 reads unit 1, matching the GL_TEXTURE0 and
        // GL_TEXTURE1 bindings in loadNode.
        glUniform1i(u_texture0, 0)
        glUniform1i(u_texture1, 1)
        // Resetting the cache makes the first node of each pass hand over its buffers again.
        loadedMesh0 = null
    }

    /**
     * Holds the mesh whose vertex and texture coordinate buffers were last passed, so consecutive
     * nodes that share a mesh skip rebinding them.
     */
    var loadedMesh0: DrawableMesh? = null
    public override fun loadNode(node: Node): Int? {
        val texture0 = node.texture
        if (texture0 != null) {
            val t0 = texture0.getGLESTexture()

            if (t0 != null) {
                // getOrNull returns null when frame0 is out of range, and the node is then
                // skipped.
                val drawebleMesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0)
                if (drawebleMesh != null) {
                    // The mask is the first entry of the node's extra texture array.
                    val textures = node.getExtra(Node.ExtraValues.ExtraTextures) as? Array<TexturesCash.Texture?>
                    if (textures != null) {
                        val texture1 = textures[0]
                        if(texture1!=null){
                            val t1 =  texture1.getGLESTexture()
                            if (t1 != null) {
                                // GL state is touched only after both textures and the mesh are
                                // confirmed ready. Any missing piece falls through to return null.
                                glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
                                glActiveTexture(GL_TEXTURE0)
                                glBindTexture(GL_TEXTURE_2D, t0)
                                glActiveTexture(GL_TEXTURE1)
                                glBindTexture(GL_TEXTURE_2D, t1)
                                if (loadedMesh0 != drawebleMesh) {
                                    drawebleMesh.passVBO(this, aVertexCoord0)
                                    drawebleMesh.passTCBO(this, aTextureCoord0)
                                    loadedMesh0 = drawebleMesh
                                }
                                // The vertex count is returned for the caller's draw call.
                                return drawebleMesh.vertexes
                            }
                        }

                    }
                }
            }
        }
        return null
    }

}
