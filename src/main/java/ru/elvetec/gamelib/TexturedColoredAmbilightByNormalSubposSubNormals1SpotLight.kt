/*
 * A two-frame blend of positions and normals that extends TexturedColoredSubposSpotLights, passing
 * 1 as its second argument. The vertex shader scales the node color by the blended normal's x and
 * then adds each light's distance-limited rgb, and the fragment stage multiplies the texture
 * sample by that color. loadUniformsAndAttributes caches the normal attribute locations and the
 * index-0 light uniforms after the superclass's setup. loadNode passes both frames' normal buffers
 * before delegating.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormalSubposSubNormals1SpotLight(myRenderer: MyRenderer) :
    TexturedColoredSubposSpotLights(myRenderer,1) {

    /**
     * The light loops read lightsCount, so the generated declarations and sum terms grow with it,
     * while this class's own light fields cover only index 0.
     */
    override val vs: String = ("precision highp float;\n\n            attribute  vec4 aVertexCoord0;\n            attribute  vec4 aVertexCoord1;\n            attribute lowp vec3 aNormal0;\n            attribute lowp vec3 aNormal1;\n            attribute mediump vec2 aTextureCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n" +
            (0..<lightsCount).joinToString("") {
                " uniform lowp vec4 vertexSpotLight_RGBA$it;\n" +
                        " uniform  vec4 vertexSpotLight_xyzDist$it;\n"
            } +
            " uniform lowp vec4 u_NodeColor;\n uniform lowp float subframe1Progress;\n varying lowp vec4 vVertexColor;\n varying  vec2 v_TexCoordinate0;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;\nvertexPosition=u_modelMatrix*vertexPosition;\n lowp vec3 normal=aNormal0;\nnormal+=(aNormal1-normal)*subframe1Progress;\n lowp vec4 vertexColor=u_NodeColor;\nvertexColor.rgb*=normal.x;\n" +
            (0..<lightsCount).joinToString("") {
                "vertexColor.rgb+=vertexSpotLight_RGBA$it.rgb" +
                        "*(max(0.0,1.0 - length(vertexSpotLight_xyzDist$it.xyz - vertexPosition.xyz)" +
                        "/vertexSpotLight_xyzDist$it.a)*vertexSpotLight_RGBA$it.a);\n"
            } +
            "vVertexColor=vertexColor;\nv_TexCoordinate0=aTextureCoord0;\ngl_Position = u_VPM*vertexPosition;\n}\n")

    var aNormal0 = -1
    var aNormal1 = -1
    var vertexSpotLight_RGBA0 = -1
    var vertexSpotLight_xyzDist0 = -1

    override val fs: String =("#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            "void main(){\n" +
            "\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n")

    /**
     * Needs a mesh for both frame0 and frame1; otherwise it returns null and the node is not
     * drawn. A mesh already bound by the previous node keeps its normals bound.
     */
    override fun loadNode(node: Node): Int? {
        val mesh0 = node
            .model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null
        val mesh1 = node
            .model3D_0.drawebleMeshs.getOrNull(node.frame1) ?: return null
        // Both lookups finish before either buffer is passed, so a node missing either frame
        // returns with the normal attributes untouched.
        if (loadedMesh1 != mesh1) mesh1.passNBO(this, aNormal1)
        if (loadedMesh0 != mesh0) mesh0.passNBO(this, aNormal0)
        return super.loadNode(node)
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        // These locations, like aNormal0 and aNormal1, stay -1 until this runs. GL also returns -1
        // for a uniform that is not active in the linked program, and writes to location -1 are
        // ignored.
        vertexSpotLight_RGBA0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_RGBA0")
        vertexSpotLight_xyzDist0 = GLES20.glGetUniformLocation(intArray!![0], "vertexSpotLight_xyzDist0")


        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
        aNormal1 = GLES20.glGetAttribLocation(intArray!![0], "aNormal1")
    }
}
