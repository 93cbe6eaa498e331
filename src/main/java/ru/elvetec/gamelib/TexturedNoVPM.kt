/*
 * Draws textured meshes with only a model matrix, so the transformed positions are used directly
 * as clip coordinates and no node color is applied. Each pass calls loadForAllNodes to point the
 * sampler at texture unit 0 and clear the caches. loadNode then runs per node and binds the
 * texture and the frame0 mesh only when they differ from the last ones bound.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedNoVPM(myRenderer: MyRenderer):AnyProgram(myRenderer) {


    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUniform1i(u_texture0, 0);
        loadedMesh0 = null;
        // The value -1 matches no texture id, so the first node of each pass always binds its
        // texture.
        loadedTextureId = -1;
    }


    open  fun loadMesh0(mesh0:DrawableMesh) {

        mesh0.passVBO(this, aVertexCoord0)
        mesh0.passTCBO(this, aTextureCoord0)
        loadedMesh0 = mesh0;

    }


    override fun loadNode(node: Node):Int? {

        // Nodes with no texture, no GL texture or no frame0 mesh return null.
        if(node.texture?.getGLESTexture() != null) {
            val textureId = node.texture!!.getGLESTexture()!!

            val drawebleMesh0: DrawableMesh? = node.model3D_0.drawebleMeshs.getOrNull(node.frame0)
            if(drawebleMesh0!=null) {

                // The model matrix is sent for every node; only the texture and the mesh use the
                // caches.
                GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
                loadTexture0(textureId)
                if (loadedMesh0 != drawebleMesh0) {

                    loadMesh0(drawebleMesh0)

                }
                return drawebleMesh0.vertexes
            }

        }

        return null

    }
     var u_modelMatrix = -1;
     var aVertexCoord0 = -1;
     var aTextureCoord0 = -1;
     var u_texture0 = -1;


    open  fun loadTexture0(texture0ID:Int) {
        if (loadedTextureId != texture0ID) {
            // Unit 0 matches the sampler value set in loadForAllNodes.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture0ID);
            loadedTextureId = texture0ID;
        }
    }


    var loadedMesh0: DrawableMesh? = null
    var loadedTextureId = -1;



    override fun loadUniformsAndAttributes() {
        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_texture0 = GLES20.glGetUniformLocation(intArray!![0], "texture0")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        aTextureCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord0")
    }

    override val vs: String = """precision highp float;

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

    override val fs: String = """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying  vec2 v_TexCoordinate0;
void main(){

  vec4 pixelColor=texture2D(texture0, v_TexCoordinate0);
gl_FragColor = pixelColor;
}
"""

    /**
     * UI nodes get no drawing from this program.
     */
    override fun drawUINodes(nodes: List<Node>) {

    }

}
