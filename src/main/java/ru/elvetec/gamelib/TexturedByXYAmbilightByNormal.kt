/*
 * Variant of the world-XY texturing program that scales each pixel's colour by the x component of
 * the vertex normal, interpolated across the triangle. It looks up the aNormal0 attribute after
 * the parent's lookups. It also binds the normal buffer before the parent binds the texture and
 * positions.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import kotlin.collections.getOrNull

open class TexturedByXYAmbilightByNormal(myRenderer: MyRenderer, texturePeriod: Float): TexturedByXY(myRenderer,texturePeriod) {

    override val vs = "precision highp float;\n\n attribute  vec4 aVertexCoord0;\n attribute lowp vec3 aNormal0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n varying  vec2 v_TexCoordinate0;\n varying  float vVertexColor;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition=u_modelMatrix*vertexPosition;\nv_TexCoordinate0=vertexPosition.xy/" +
            texturePeriod + ";\ngl_Position = u_VPM*vertexPosition;\nvVertexColor=aNormal0.x;\n}\n"
    override val fs = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying  vec2 v_TexCoordinate0;\n varying  float vVertexColor;\nvoid main(){\n\n mediump vec2 textureCoordinate0=v_TexCoordinate0;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\npixelColor.rgb *= vVertexColor;\ngl_FragColor = pixelColor;\n}\n"


    var aNormal0: Int = -1

    override fun loadNode(node: Node): Int? {
        val mesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null
        // Positions are cached, but normals are passed for every node. They are passed even when
        // the parent then returns null because the texture is missing.
        mesh.passNBO(this,aNormal0)
        return  super.loadNode(node)
    }

        override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        aNormal0=GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
    }
}
