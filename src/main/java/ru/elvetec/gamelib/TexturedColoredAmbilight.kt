/*
 * Tints textured meshes by the node colour, scaled by a per-vertex brightness that depends on how
 * the model-rotated normal faces a fixed light vector. The light vector, maxLight and deltaLight
 * are written into the shader source at construction, so changing them needs a new instance. The
 * vertex shader does the lighting, and the fragment shader only multiplies the texel by the
 * interpolated colour. loadNode binds the normal buffer and then defers to TexturedColored for
 * colour, matrix, texture and mesh.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilight(myRenderer: MyRenderer, lightVector3f: Vector3f, maxLight: Float = 1.7f, deltaLight: Float = 1.4f) : TexturedColored(myRenderer) {
    /**
     * Brightness is maxLight minus deltaLight/2 times the length of (light + normal). With the
     * defaults and a unit light vector, a normal opposite the light gives 1.7 − 0·0.7 = 1.7, and a
     * parallel normal gives 1.7 − 2·0.7 = 0.3. The normal is transformed with w = 0 so that
     * translation is ignored, and it is then renormalised.
     */
    override val vs = "precision highp float;\n\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            " const lowp vec3 AmbilightVec3 = vec3("+lightVector3f.x+","+lightVector3f.y+","+lightVector3f.z+");\n" +
            "void main(){\n\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0;\n" +
            "normal=(u_modelMatrix*vec4(normal,0.0)).xyz;normal=normal/length(normal);\n" +
            " lowp float ambilightPower="+maxLight+" - length(AmbilightVec3+normal)*"+deltaLight/2+";\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=ambilightPower;\n" +
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"


    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()
        // aNormal0 is this class's own field, looked up after the superclass locations.
        aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
    }

    var loadedMesh: DrawableMesh? = null
    var aNormal0 = -1

    override fun loadNode(node: Node): Int? {
        // A node with no mesh at frame0 returns null here, before any GL call or colour upload.
        val mesh0 = node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null
        if (loadedMesh != mesh0) {mesh0.passNBO(this,aNormal0) }

        return super.loadNode(node)
    }






}
