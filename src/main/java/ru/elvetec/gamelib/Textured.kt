/*
 * Shader program that draws a texture using per-vertex texture coordinates. Each vertex is
 * transformed by the node's model matrix and then by the shared view-projection matrix. It extends
 * TexturedNoVPM by adding the u_VPM uniform. The uniform's location is looked up after the
 * parent's lookups, and the matrix is uploaded once per pass after the parent's per-pass setup.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class Textured(myRenderer: MyRenderer): TexturedNoVPM(myRenderer) {

 override val  vs=
     "precision highp float;\n\n            attribute  vec4 aVertexCoord0;\n            attribute mediump vec2 aTextureCoord0;\n uniform  mat4 u_modelMatrix;\n uniform  mat4 u_VPM;\n varying  vec2 v_TexCoordinate0;\nvoid main(){\n\n  vec4 vertexPosition=aVertexCoord0;\nvertexPosition=u_modelMatrix*vertexPosition;\nv_TexCoordinate0=aTextureCoord0;\ngl_Position = u_VPM*vertexPosition;\n}\n"
 override val fs= "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n\n uniform  sampler2D texture0;\n varying  vec2 v_TexCoordinate0;\nvoid main(){\n\n mediump vec2 textureCoordinate0=v_TexCoordinate0;\n  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\ngl_FragColor = pixelColor;\n}\n"

    var u_VPM=-1

   override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
       super.loadForAllNodes(viewProjectionControl)
       GLES20.glUniformMatrix4fv(u_VPM,1,false, viewProjectionControl.vpm,0)
   }
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        u_VPM=GLES20.glGetUniformLocation(intArray!![0], "u_VPM")
    }
}
