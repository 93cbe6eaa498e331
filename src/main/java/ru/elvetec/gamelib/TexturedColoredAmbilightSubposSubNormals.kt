/*
 * Like the single-normal blended renderer, draws textured, tinted meshes blended between two
 * keyframes. It also blends the normals, so the lighting follows the animation. The first
 * keyframe's normals are bound through loadMesh0 alongside the parent's mesh0 handling. loadNode
 * sets the progress uniform and binds the second keyframe's positions and normals. Then it defers
 * to TexturedColored.loadNode.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightSubposSubNormals(
    myRenderer: MyRenderer,
    lightVector3f: Vector3f,
    maxLight: Float = 1.7f,
    deltaLight: Float = 1.4f
) : TexturedColored(myRenderer) {

    /**
     * Blended normals are shorter than unit length, so they are renormalized after the model
     * transform. With w = 0, that transform ignores translation. For example, (1,0,0) and (0,1,0)
     * at progress 0.5 give (0.5,0.5,0) with length about 0.707, which becomes (0.707,0.707,0).
     */
    override val vs: String =
        """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute lowp vec3 aNormal0;
            attribute lowp vec3 aNormal1;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform lowp float subframe1Progress;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
 const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0+(aNormal1 - aNormal0)*subframe1Progress;
normal=(u_modelMatrix*vec4(normal,0.0)).xyz;normal=normal/length(normal);
 lowp float ambilightPower=${maxLight} - length(AmbilightVec3+normal)*${deltaLight / 2};
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb*=ambilightPower;
v_TexCoordinate0=aTextureCoord0;
vVertexColor=vertexColor;
gl_Position = u_VPM*vertexPosition;
}
""";

    override val fs: String =
        """#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

 uniform  sampler2D texture0;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
void main(){

 mediump vec2 textureCoordinate0=v_TexCoordinate0;
  vec4 pixelColor=texture2D(texture0, textureCoordinate0);
pixelColor*=vVertexColor;
gl_FragColor = pixelColor;
}
""";

    var loadedMesh1: DrawableMesh? = null;
    var aNormal0: Int = -1;
    var aNormal1: Int = -1;
    var subframe1Progress: Int = -1;
    var aVertexCoord1: Int = -1;

    /**
     * Forgetting loadedMesh1 at the start of a pass forces the first node to rebind both second
     * keyframe buffers.
     */
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        loadedMesh1 = null;
    }

    /**
     * The normals are bound after the parent's own mesh0 work, to the location found in
     * loadUniformsAndAttributes.
     */
    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0);
        mesh0.passNBO(this, aNormal0);
    }

    override fun loadNode(node: Node): Int? {
        // The uniform is written before the frame1 lookup, so it is set even when the node is then
        // skipped with null.
        GLES20.glUniform1f(subframe1Progress, node.progressFrom_0_to_1);

        val mesh1 = node.model3D_0.drawebleMeshs.getOrNull(node.frame1) ?: return null

        // Second keyframe positions and normals are only re-bound when the mesh changes
        if (loadedMesh1 != mesh1) {
            mesh1.passVBO(this, aVertexCoord1);
            mesh1.passNBO(this, aNormal1);
            loadedMesh1 = mesh1;
        }

        return super.loadNode(node);
    }

    /**
     * The locations are looked up in the program held in intArray[0], after the parent's lookups.
     * Names the linked program lacks return -1.
     */
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        aNormal0 = GLES20.glGetAttribLocation(this.intArray!![0], "aNormal0");
        aNormal1 = GLES20.glGetAttribLocation(this.intArray!![0], "aNormal1");
        subframe1Progress = GLES20.glGetUniformLocation(this.intArray!![0], "subframe1Progress");
        aVertexCoord1 = GLES20.glGetAttribLocation(this.intArray!![0], "aVertexCoord1");
    }
}
