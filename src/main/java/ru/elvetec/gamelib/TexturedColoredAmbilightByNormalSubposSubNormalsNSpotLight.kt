/*
 * Builds a GLSL program that blends a mesh between two animation frames and lights it per vertex.
 * The vertex shader mixes the positions and normals of frame0 and frame1 by subframe1Progress. It
 * scales the node color by the blended normal's x component and then adds each spot light's color
 * with a linear distance falloff. The fragment shader multiplies the texture sample by that color.
 * Frame0 normals are bound in loadMesh0 and frame1 normals in loadNode, both at attribute
 * locations found in loadUniformsAndAttributes, which has to run before either of them.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightByNormalSubposSubNormalsNSpotLight(myRenderer: MyRenderer, lightsCount: Int = 1) : TexturedColoredSubposSpotLights(myRenderer, lightsCount) {

    /**
     * One pair of light uniforms and one light term are emitted per index, so with lightsCount 0
     * the color is just the node color times normal.x. Example: a subframe1Progress of 0.25 puts
     * the vertex a quarter of the way from frame0 to frame1. A light 3 units away with radius
     * (xyzDist.a) 4 and intensity (RGBA.a) 0.8 adds (1 − 3/4) × 0.8 = 0.2 of its rgb, and at 4 or
     * more units it adds nothing.
     */
    override val vs =
            "precision highp float;\n" +
                    "\n" +
                    "            attribute  vec4 aVertexCoord0;\n" +
                    "            attribute  vec4 aVertexCoord1;\n" +
                    "            attribute lowp vec3 aNormal0;\n" +
                    "            attribute lowp vec3 aNormal1;\n" +
                    "            attribute mediump vec2 aTextureCoord0;\n" +
                    " uniform  mat4 u_modelMatrix;\n" +
                    " uniform  mat4 u_VPM;\n" +
                    (0 until lightsCount).joinToString("") {
                        " uniform lowp vec4 vertexSpotLight_RGBA$it;\n" +
                                " uniform  vec4 vertexSpotLight_xyzDist$it;\n"
                    } +
                    " uniform lowp vec4 u_NodeColor;\n" +
                    " uniform lowp float subframe1Progress;\n" +
                    " varying lowp vec4 vVertexColor;\n" +
                    " varying  vec2 v_TexCoordinate0;\n" +
                    "void main(){\n" +
                    "\n" +
                    "  vec4 vertexPosition=aVertexCoord0;\n" +
                    "vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;\n" +
                    "vertexPosition=u_modelMatrix*vertexPosition;\n" +
                    " lowp vec3 normal=aNormal0;\n" +
                    "normal+=(aNormal1-normal)*subframe1Progress;\n" +
                    " lowp vec4 vertexColor=u_NodeColor;\n" +
                    "vertexColor.rgb*=normal.x;\n" +
                    (0 until lightsCount).joinToString("") {
                        "vertexColor.rgb+=vertexSpotLight_RGBA$it.rgb*" +
                                "(max(0.0,1.0 - length(vertexSpotLight_xyzDist$it.xyz - vertexPosition.xyz)/vertexSpotLight_xyzDist${it}.a)" +
                                "*vertexSpotLight_RGBA${it}.a);\n"
                    } +
                    "vVertexColor=vertexColor;\n" +
                    "v_TexCoordinate0=aTextureCoord0;\n" +
                    "gl_Position = u_VPM*vertexPosition;\n" +
                    "}\n"

    override val fs =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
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
                    "}\n"

    /**
     * Frame0 normals are bound to aNormal0 after the parent has handled the rest of frame0's data.
     */
    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0)
        mesh0.passNBO(this, aNormal0)
    }

    open fun loadMesh1(mesh1: DrawableMesh) {

    }

    /**
     * Returns null without calling the parent when node.frame1 is outside the mesh list, so the
     * node is not drawn. The comparison runs before super.loadNode, so it sees loadedMesh1 as it
     * stood before this node.
     */
    override fun loadNode(node: Node): Int? {
        val mesh1 = node.model3D_0.drawebleMeshs.getOrNull(node.frame1)
        if (mesh1 != null) {
            // Normals of the second frame are passed here; the rest is left to the parent
            if (loadedMesh1 != mesh1) {
                mesh1.passNBO(this, aNormal1)
            }
            return super.loadNode(node)
        }
        return null
    }

    /**
     * The parent runs first because it sets up the state that the normal lookups below read from
     * intArray.
     */
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
        aNormal1 = GLES20.glGetAttribLocation(intArray!![0], "aNormal1")
    }

    /**
     * Both stay -1 until loadUniformsAndAttributes has run.
     */
    var aNormal0 = -1
    var aNormal1 = -1

}
