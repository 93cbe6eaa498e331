/*
 * Draws textured, tinted meshes lit by a fixed directional light plus lightsCount spot lights per
 * node, all evaluated per vertex. The shader source repeats the uniform declarations and the
 * colour term once per light index, and loadUniformsAndAttributes looks up those same generated
 * names. loadNode sets the normals and each light's uniforms, then hands the node to the parent
 * class for the shared texture, matrix and position work.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredAmbilightSpotLights(
    myRenderer: MyRenderer,
    lightVector3f: Vector3f,
    maxLight: Float = 1.7f,
    deltaLight: Float = 1.4f,
    val lightsCount: Int = 1
): TexturedColored(myRenderer) {

    var loadedMesh: DrawableMesh? = null

    /**
     * Each light adds its rgb times alpha, scaled by max(0, 1 - distance/radius) with xyz and
     * radius from xyzDist. For example, radius 10 at distance 4 gives 0.6, and distance 10 or more
     * gives 0.
     */
    override val vs =
"""precision highp float;

            attribute  vec4 aVertexCoord0;
            attribute lowp vec3 aNormal0;
            attribute mediump vec2 aTextureCoord0;
 uniform  mat4 u_modelMatrix;
 uniform  mat4 u_VPM;
 uniform lowp vec4 u_NodeColor;
${(0..<lightsCount).joinToString(separator = "") { " uniform lowp vec4 vertexSpotLight_RGBA$it;\n uniform  vec4 vertexSpotLight_xyzDist$it;\n" }} varying  vec2 v_TexCoordinate0;
 varying lowp vec4 vVertexColor;
 const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});
void main(){

  vec4 vertexPosition=aVertexCoord0;
vertexPosition=u_modelMatrix*vertexPosition;
 lowp vec3 normal=aNormal0;
normal=(u_modelMatrix*vec4(normal,0.0)).xyz;normal=normal/length(normal);
 lowp float ambilightPower=$maxLight - length(AmbilightVec3+normal)*${deltaLight/2};
 lowp vec4 vertexColor=u_NodeColor;
vertexColor.rgb*=ambilightPower;
${(0..<lightsCount).joinToString(separator = "") { "vertexColor.rgb+=vertexSpotLight_RGBA$it.rgb*(max(0.0,1.0 - length(vertexSpotLight_xyzDist$it.xyz - vertexPosition.xyz)/vertexSpotLight_xyzDist$it.a)*vertexSpotLight_RGBA$it.a);\n" }}
v_TexCoordinate0=aTextureCoord0;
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

    var aNormal0 = -1

    /**
     * One location per light index, sized once from lightsCount.
     */
    var vertexSpotLight_RGBA = IntArray(lightsCount)
    var vertexSpotLight_xyzDist = IntArray(lightsCount)

    /**
     * Eight zeros fill light slots the node does not provide, so those uniforms are reset rather
     * than keeping the previous node's values.
     */
    val empty = floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)
    /**
     * Returns null when frame0 is out of range; otherwise it returns whatever super.loadNode
     * returns.
     */
    override fun loadNode(node: Node):Int? {
        return node.model3D_0.drawebleMeshs.getOrNull(node.frame0)?.also {
            if(loadedMesh!=it){
                it.passNBO(this,aNormal0)
            }
            for(i in 0..<lightsCount){
                // each spot light: xyz + radius in [0..3], RGBA in [4..7]
                val light = node.spotLights?.getOrNull(i)?:empty
                GLES20.glUniform4fv(vertexSpotLight_xyzDist[i],1,light,0)
                // Offset 4 makes GL read elements 4 to 7 as the colour.
                GLES20.glUniform4fv(vertexSpotLight_RGBA[i],1,light,4)
            }
        }?.let {
            super.loadNode(node)
        }
    }

    /**
     * The parent runs first so its locations are set. With lightsCount 2 this looks up
     * vertexSpotLight_RGBA0, vertexSpotLight_xyzDist0, vertexSpotLight_RGBA1 and
     * vertexSpotLight_xyzDist1.
     */
    override fun loadUniformsAndAttributes() {
        super.loadUniformsAndAttributes()
        aNormal0 = GLES20.glGetAttribLocation( intArray!![0], "aNormal0")
        for(i in 0..<lightsCount){
            vertexSpotLight_RGBA[i] = GLES20.glGetUniformLocation( intArray!![0], "vertexSpotLight_RGBA$i")
            vertexSpotLight_xyzDist[i] = GLES20.glGetUniformLocation( intArray!![0], "vertexSpotLight_xyzDist$i")
        }
    }
}
