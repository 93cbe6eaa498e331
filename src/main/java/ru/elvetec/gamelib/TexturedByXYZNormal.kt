/*
 * Draws textured meshes that have no stored texture coordinates, because the vertex shader derives
 * them from each vertex's world position and normal, scaled by texturePeriod.
 * loadUniformsAndAttributes must run against the linked program before any drawing. Each pass then
 * calls loadForAllNodes once and loadNode for every node. loadNode remembers the last texture id
 * and mesh, so consecutive nodes that share them skip rebinding until loadForAllNodes clears that
 * memory.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

/**
 * texturePeriod is pasted into the shader source as a float literal and divides the coordinates,
 * so it must be non-zero. With 2.0, a world vertex at (4, 2, 1) with normal x 0.5, y 0.5 gets ((4
 * + 0.5·1), (2 − 0.5·1)) / 2 = (2.25, 0.75).
 */
open class TexturedByXYZNormal(myRenderer: MyRenderer, val texturePeriod: Float) : AnyProgram(myRenderer) {
    // Texture coordinates come from the world XY position, shifted along the normal by Z.
    override val vs: String =
        "precision highp float;\n\n" +
                " attribute  vec4 aVertexCoord0;\n" +
                " attribute lowp vec3 aNormal0;\n" +
                " uniform  mat4 u_modelMatrix;\n" +
                " uniform  mat4 u_VPM;\n" +
                " varying  vec2 v_TexCoordinate0;\n" +
                "void main(){\n\n" +
                "  vec4 vertexPosition=aVertexCoord0;\n" +
                "vertexPosition=u_modelMatrix*vertexPosition;\n" +
                "v_TexCoordinate0=(vertexPosition.xy+vec2(aNormal0.x,-aNormal0.y)*vertexPosition.z)/$texturePeriod;\n" +
                "gl_Position = u_VPM*vertexPosition;\n" +
                "}\n"

    override val fs =
        "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "precision highp float;\n" +
                "#else\n" +
                "precision mediump float;\n" +
                "#endif\n\n" +
                " uniform  sampler2D texture0;\n" +
                " varying  vec2 v_TexCoordinate0;\n" +
                "void main(){\n\n" +
                " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
                "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
                "gl_FragColor = pixelColor;\n" +
                "}\n"




    /**
     * These locations stay -1 until loadUniformsAndAttributes fills them, and GL ignores uniform
     * uploads to location -1.
     */
    var u_modelMatrix = -1
    var u_VPM = -1
    var u_texture0 = -1

    var aVertexCoord0 = -1
    var aNormal0 = -1


    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl){
        GLES20.glUniform1i(u_texture0, 0)

        GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)

        // Clearing the cache forces the first node of every pass to bind its texture and mesh
        // again, since GL state may have changed since the previous pass.
        loadedMesh0=null
        loadedTextureId=-1
    }

    var loadedMesh0: DrawableMesh? = null
    var loadedTextureId = -1

    /**
     * Returns null when the node has no texture or no mesh at index frame0, before any uniform is
     * set. Otherwise it uploads the model matrix on every call, but the texture and buffers only
     * when they differ from the last node's.
     */
    override fun loadNode(node: Node): Int? {
        val textureId = node.texture?.getGLESTexture() ?: return null
        val mesh0 = node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null

        GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)

        if (loadedTextureId != textureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            loadedTextureId = textureId
        }

        if (loadedMesh0 != mesh0) {
            mesh0.passVBO(this,aVertexCoord0)
            mesh0.passNBO(this,aNormal0)
            loadedMesh0 = mesh0
        }

        return mesh0.vertexes
    }

    /**
     * Needs the program id in intArray[0]; the !! throws if it is still null.
     */
    override fun loadUniformsAndAttributes(){

        u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
        u_VPM = GLES20.glGetUniformLocation(intArray!![0], "u_VPM")
        u_texture0 = GLES20.glGetUniformLocation(intArray!![0], "texture0")
        aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")

    }





}
