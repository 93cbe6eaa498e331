/*
 * Shader program that takes texture coordinates from each vertex's world-space x and y instead of
 * from mesh data, so the texture tiles across the surface. For each pass, loadForAllNodes sets the
 * sampler and view-projection matrix and clears the bind caches. For each node, loadNode uploads
 * the model matrix and rebinds the texture and vertex buffer only when they change.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import kotlin.collections.getOrNull

open class TexturedByXY(myRenderer: MyRenderer, val texturePeriod:Float): AnyProgram(myRenderer) {

    /**
     * texturePeriod is written into the shader text; for example, 2.0f becomes "2.0". A point at
     * x=3 then samples u=1.5, and under repeat wrapping the texture repeats every 2 world units.
     */
    override val vs = "precision highp float;\n\n attribute  vec4 aVertexCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n varying  vec2 v_TexCoordinate0;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition=u_modelMatrix*vertexPosition;\nv_TexCoordinate0=vertexPosition.xy/" +
            texturePeriod + ";\ngl_Position = u_VPM*vertexPosition;\n}\n"
    override val fs= "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying  vec2 v_TexCoordinate0;\nvoid main(){\n\n mediump vec2 textureCoordinate0=v_TexCoordinate0;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\ngl_FragColor = pixelColor;\n}\n"

    var u_texture0: Int = -1
    var u_VPM: Int = -1
    var u_modelMatrix: Int = -1
    var aVertexCoord0: Int = -1
    var loadedTextureId = -1
    var loadedMesh0: DrawableMesh? = null

        override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl){
        GLES20.glUniform1i(u_texture0, 0)
        GLES20.glUniformMatrix4fv( u_VPM,1,false,viewProjectionControl.vpm,0)
        // Clearing both caches makes the first node of each pass bind its own texture and mesh.
        loadedMesh0 = null
        loadedTextureId=-1

    }

    override fun loadNode(node: Node):Int?{

        // If any of these three lookups fails, the method returns null and skips the node before
        // changing any GL state.
        val texture=node.texture ?: return null

        val textureId= texture.getGLESTexture() ?: return null

        val mesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?:return null
        GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
        if (loadedTextureId != textureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  textureId)
            loadedTextureId = textureId
        }

        if (loadedMesh0!=mesh) {
            mesh.passVBO(this, aVertexCoord0)
            loadedMesh0 = mesh
        }

        return mesh.vertexes
    }

    override fun loadUniformsAndAttributes() {

        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0],"u_modelMatrix")
        u_VPM = GLES20.glGetUniformLocation(intArray!![0],"u_VPM")
        u_texture0 = GLES20.glGetUniformLocation(intArray!![0],"texture0")
        aVertexCoord0=GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")

    }

}
