/*
 * A textured shader program whose vertices go through a model matrix and then a view-projection
 * matrix. The fragment stage undoes premultiplied alpha before output. The u_VPM location is
 * looked up once in loadUniformsAndAttributes and uploaded in loadForAllNodes. That lookup must
 * run first, because a location of -1 makes GL ignore the matrix upload.
 */
package velravan.alexey.princess

import android.opengl.GLES20

import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.TexturedNoVPM
import ru.elvetec.gamelib.ViewProjectionControl

open class HorizontProgram(myRenderer: MyRenderer) : TexturedNoVPM(myRenderer) {

    /**
     * Each vertex is multiplied by u_modelMatrix first and u_VPM second, so model space goes to
     * world space and then to clip space.
     */
    override val vs = "precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +

            " varying  vec2 v_TexCoordinate0;\n" +

            "void main(){\n" +
            "\n" +

            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            "v_TexCoordinate0=aTextureCoord0;\n" +

            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    /**
     * The alpha check skips the divide when alpha is zero; e.g. rgb 0.25 with alpha 0.5 becomes
     * 0.5.
     */
    override val fs="#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            "void main(){\n" +
            "\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "if(pixelColor.a>0.0) pixelColor.rgb/=pixelColor.a;" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"

    /**
     * Stays -1 until loadUniformsAndAttributes runs.
     */
    var u_VPM = -1;

    /**
     * Sends the shared view-projection matrix once for all nodes rather than once per node.
     */
    override fun loadForAllNodes(viewProjectionControl : ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        GLES20.glUniformMatrix4fv(u_VPM, 1, false,viewProjectionControl.vpm, 0);
    }

    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        // The first entry of intArray is passed as the GL program handle to find the u_VPM
        // location.
        u_VPM = GLES20.glGetUniformLocation(intArray!![0], "u_VPM");
    }

}
