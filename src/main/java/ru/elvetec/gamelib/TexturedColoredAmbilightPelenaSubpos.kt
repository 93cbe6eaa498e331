/*
 * Draws textured, node-tinted meshes whose vertices are blended between two animation frames and
 * shaded by a fixed directional light written into the vertex shader source.
 * loadUniformsAndAttributes fills the location fields once the program exists. loadForAllNodes
 * then binds the program, sets the per-pass uniforms and clears the mesh cache. loadNode runs per
 * node to set its matrix, colour, texture and frame blend. The per-vertex colour is multiplied
 * into the texture sample in the fragment shader, and the two cached mesh fields let consecutive
 * nodes skip re-passing the same buffers.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredAmbilightPelenaSubpos(
    myRenderer: MyRenderer,
    lightVector3f: Vector3f,
    val pelena: FloatArray,
    val maxLight: Float = 1.7f,
    val deltaLight: Float = 1.4f
): AnyProgram(myRenderer) {
    /**
     * Light vector and light constants are interpolated into the source as literals, so they are
     * fixed when the object is built. The vertex moves from aVertexCoord0 toward aVertexCoord1 by
     * subframe1Progress; for example 0.25 places it a quarter of the way. For unit vectors,
     * length(AmbilightVec3+normal) runs from 0 to 2, so with the defaults the factor falls from
     * 1.7 (normal opposite the light vector) to 1.7-2*0.7=0.3 (normal along it).
     * pelenaCalculationString is spliced in before the varyings are written.
     */
    override val vs =
        """precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute  vec4 aVertexCoord1;
            attribute lowp vec3 aNormal0;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
 uniform  vec3 u_eyePos;
 uniform  float pelenaDist;
 uniform lowp float subframe1Progress;
 varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
 const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0;
normal=(u_modelMatrix*vec4(normal,0.0)).xyz;
normal=normal/length(normal);
 lowp float ambilightPower=${maxLight} - length(AmbilightVec3+normal)*${deltaLight/2};
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb*=ambilightPower;
${pelenaCalculationString}v_TexCoordinate0=aTextureCoord0;
vVertexColor=vertexColor;
gl_Position = u_VPM*vertexPosition;
}
"""
    override val fs =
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
"""
    /**
     * Locations stay -1 until loadUniformsAndAttributes runs, and GL silently ignores uniform
     * calls made at location -1.
     */
    var u_modelMatrix = -1
    var u_VPM = -1
    var u_NodeColor = -1
    var u_eyePos = -1
    var pelenaDist = -1
    var texture0 = -1
    var aVertexCoord0 = -1
    var aNormal0 = -1
    var aTextureCoord0 = -1
    var subframe1Progress = -1
    var aVertexCoord1 = -1

    /**
     * Must run after loadUniformsAndAttributes. Clearing both cached meshes makes the first node
     * of each pass re-pass its buffers instead of assuming that bindings from an earlier pass are
     * still attached.
     */
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        GLES20.glUseProgram(intArray!![0])
        GLES20.glUniform3fv(u_eyePos, 1,viewProjectionControl.viewParams.eyePosition.getPoints(),0)
        GLES20.glUniform1fv(pelenaDist,1, pelena,0)
        GLES20.glUniformMatrix4fv(u_VPM,1,false,viewProjectionControl.vpm,0)
        loadedMesh = null
        loadedMesh1 = null
    }

    /**
     * Compared by reference (!==), so only the identical mesh object counts as already loaded.
     */
    var loadedMesh: DrawableMesh? = null
    var loadedMesh1: DrawableMesh? = null

    /**
     * Returns the frame0 mesh's vertexes count, or null when the node has no texture or either
     * frame index is out of range. When only frame1 is missing, the uniforms and frame0 buffers
     * have already been set before null is returned.
     */
    override fun loadNode(node: Node): Int? {
        return node.texture?.getGLESTexture()?.let { tex ->
            node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.also { mesh0 ->
                GLES20.glUniformMatrix4fv(u_modelMatrix,1,false,node.modelMatrix,0)
                GLES20.glUniform4fv(u_NodeColor,1, node.color,0)
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
                GLES20.glUniform1i(texture0, 0)
                // Skips re-passing the position, normal and texture buffers when consecutive nodes
                // share mesh0.
                if(loadedMesh!==mesh0){
                    mesh0.passVBO(this,aVertexCoord0)
                    mesh0.passNBO(this,aNormal0)
                    mesh0.passTCBO(this,aTextureCoord0)
                    loadedMesh = mesh0
                }
                GLES20.glUniform1f(subframe1Progress,node.progressFrom_0_to_1)
                // Only positions are taken from frame1; normals and texture coordinates always
                // come from frame0.
                node.model3D_0.drawebleMeshs.getOrNull(node.frame1)?.also { mesh1 ->
                    if(loadedMesh1!==mesh1){
                        mesh1.passVBO(this,aVertexCoord1)
                        loadedMesh1 = mesh1
                    }
                }?: return null
            }
        }?.vertexes
    }

    /**
     * Uniform and attribute names must match the shader declarations exactly.
     */
    override fun loadUniformsAndAttributes(){
        u_modelMatrix = GLES20.glGetUniformLocation( intArray!![0], "u_modelMatrix")
        u_VPM = GLES20.glGetUniformLocation( intArray!![0], "u_VPM")
        u_NodeColor = GLES20.glGetUniformLocation( intArray!![0], "u_NodeColor")
        u_eyePos = GLES20.glGetUniformLocation( intArray!![0], "u_eyePos")
        pelenaDist = GLES20.glGetUniformLocation( intArray!![0], "pelenaDist")
        texture0 = GLES20.glGetUniformLocation( intArray!![0], "texture0")
        aVertexCoord0 = GLES20.glGetAttribLocation( intArray!![0], "aVertexCoord0")
        aNormal0 = GLES20.glGetAttribLocation( intArray!![0], "aNormal0")
        aTextureCoord0 = GLES20.glGetAttribLocation( intArray!![0], "aTextureCoord0")
        subframe1Progress = GLES20.glGetUniformLocation( intArray!![0], "subframe1Progress")
        aVertexCoord1 = GLES20.glGetAttribLocation( intArray!![0], "aVertexCoord1")
    }
}
