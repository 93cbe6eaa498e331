/*
 * Draws flat UI nodes using the first plane mesh, each placed by its model matrix and tinted by
 * its color, with a fresh ViewProjectionControl passed to useProgram. The per-pass and per-node
 * hooks do nothing. drawUINodes binds the program and the shared vertex and texture-coordinate
 * buffers once. It then sets each node's matrix, texture and color and draws it, with depth test
 * and culling off around the loop.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import android.opengl.GLES20.*

open class UIProgram(myRenderer: MyRenderer): AnyProgram(myRenderer) {
    override val vs: String = """precision highp float;

 attribute  vec4 aVertexCoord0;
 attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 varying  vec2 v_TexCoordinate0;
void main(){

v_TexCoordinate0=aTextureCoord0;
gl_Position = u_modelMatrix*aVertexCoord0;
}
"""
    override val fs: String="""#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 uniform lowp vec4 u_NodeColor;
 varying  vec2 v_TexCoordinate0;
void main(){

vec4 pixelColor=texture2D(texture0, v_TexCoordinate0);
pixelColor*=u_NodeColor;
gl_FragColor = pixelColor;
}
"""

    var u_modelMatrix: Int = -1
    var u_texture0: Int = -1
    var aVertexCoord0: Int = -1
    var aTextureCoord0: Int = -1
    var u_NodeColor: Int = -1
    val noVPM=ViewProjectionControl()

    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {//ничего не делаем
    }

    // Sets no per-node state, because drawUINodes sets matrix, texture and color itself.
    override fun loadNode(node: Node): Int? {
        return null
    }

    override fun drawUINodes(nodes: List<Node>) {
        // An empty list returns before useProgram, so no GL state changes.
        if(nodes.isEmpty())return
        try {
            useProgram(noVPM)
            TextureHelper.check_GL_ERRORS(myRenderer.myApplication)
            glDisable(GL_DEPTH_TEST)
            glDisable(GL_CULL_FACE)
            // With no plane mesh nothing is drawn, but culling and depth test are still
            // re-enabled.
            myRenderer.plane.drawebleMeshs.firstOrNull()?.let { mesh->
            glUniform1i(u_texture0, 0)
            glActiveTexture(GL_TEXTURE0)
            mesh.passVBO(this, aVertexCoord0)
            mesh.passTCBO(this, aTextureCoord0)
            nodes.forEach { node ->
                try {
                    // nodes without a loaded texture are skipped
                    node.texture?.getGLESTexture()?.let { nodeTexture ->
                        glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
                        glBindTexture(GL_TEXTURE_2D, nodeTexture)
                        glUniform4fv(u_NodeColor, 1, node.color, 0)
                        glDrawArrays(drawMode, 0, mesh.vertexes)
                    }
                }
                catch (e: CantLoad) {

                }
                catch (e: Throwable){
                    // The error is reported and the loop goes on to the next node, while CantLoad
                    // is passed over silently.
                    myRenderer.myApplication.myAnalitics.e(e)
                }
            }
        }
            glEnable(GL_CULL_FACE)
            glEnable(GL_DEPTH_TEST)
        }
        catch (e: CantLoad) {

        }
    }

    override fun loadUniformsAndAttributes() {
        // Looked up on the program in intArray[0], and GL returns -1 for a name the linked shaders
        // don't expose.
        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_texture0 = GLES20.glGetUniformLocation(intArray!![0], "texture0")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        aTextureCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord0")
        u_NodeColor = GLES20.glGetUniformLocation(intArray!![0], "u_NodeColor")
    }
}
