/*
 * Draws textured, tinted meshes whose vertices and normals are blended between two keyframe meshes
 * and lit in the vertex shader by one fixed ambient direction plus lightsCount point lights.
 * loadUniformsAndAttributes looks up the locations that the later calls use. loadForAllNodes
 * clears the second-mesh cache once per pass. loadNode then binds each node's second mesh, blend
 * progress and light values before delegating to TexturedColored. The light direction, maxLight
 * and deltaLight are written into the shader source as constants, so changing them needs a new
 * instance.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

class TexturedColoredAmbilightSubposSubNormalsNLights(myRenderer: MyRenderer,lightVector3f: Vector3f,
                                               maxLight:Float=1.7f,deltaLight: Float=1.4f,val lightsCount:Int): TexturedColored(myRenderer) {


    /**
     * Clearing the cache makes the first node of every pass bind its second mesh, instead of
     * relying on a binding left over from an earlier pass.
     */
    override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
        super.loadForAllNodes(viewProjectionControl)
        loadedMesh1 = null
    }

    /**
     * The first mesh provides aVertexCoord0 through the parent, and its normals go to aNormal0;
     * loadNode supplies the matching second-frame streams.
     */
    override fun loadMesh0(mesh0: DrawableMesh) {
        super.loadMesh0(mesh0)
        mesh0.passNBO(this,aNormal0)
    }

    override fun loadNode(node: Node):Int? {
        // Sets the blend weight for position and normal. For example, 0.25 gives a vertex 25% of
        // the way from frame0 toward frame1.
        GLES20.glUniform1f(subframe1Progress,node.progressFrom_0_to_1)
        // If frame1 is out of range, the node gets null from loadNode and the parent's per-node
        // loading is skipped.
        val mesh1=node.model3D_0.drawebleMeshs.getOrNull(node.frame1)
        if(mesh1!=null)  {
            // Compared by reference, so consecutive nodes that share a mesh bind its buffers only
            // once.
            if (mesh1!= loadedMesh1) {
                mesh1.passVBO(this, aVertexCoord1)
                mesh1.passNBO(this, aNormal1)
                loadedMesh1 = mesh1
            }

            repeat(lightsCount){i->// floats 0..3: position and range, floats 4..7: color and intensity
                val nodeSpotLight:FloatArray =node.spotLights?.getOrNull(i)?: empty
                GLES20.glUniform4fv(vertexSpotLight_xyzDist[i],1, nodeSpotLight,0)
                GLES20.glUniform4fv(vertexSpotLight_RGBA[i],1, nodeSpotLight,4)
            }

            return super.loadNode(node)
        }else{
            return null
        }
    }



    var loadedMesh: DrawableMesh?=null
    var loadedMesh1: DrawableMesh?=null
    var aNormal0:Int = -1
    var aNormal1:Int = -1
    var subframe1Progress:Int = -1
    var aVertexCoord1:Int = -1
    val empty=floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f)
    /**
     * Slot i holds the locations of the uniforms named with suffix i. They are generated by the
     * same 0 until lightsCount loop that builds vs.
     */
    var vertexSpotLight_RGBA = IntArray(lightsCount)
    var vertexSpotLight_xyzDist = IntArray(lightsCount)

    override fun loadUniformsAndAttributes(){
        super.loadUniformsAndAttributes()

        // intArray!![0] is the program handle passed to GL, so this lookup must run after the
        // parent has created it.
        aNormal0= GLES20.glGetAttribLocation(intArray!![0],"aNormal0")
        aNormal1=  GLES20.glGetAttribLocation(intArray!![0],"aNormal1")
        subframe1Progress=  GLES20.glGetUniformLocation(intArray!![0],"subframe1Progress")
        aVertexCoord1= GLES20.glGetAttribLocation(intArray!![0],"aVertexCoord1")

        repeat(lightsCount){
            vertexSpotLight_RGBA[it]=GLES20.glGetUniformLocation(intArray!![0],"vertexSpotLight_RGBA$it")
            vertexSpotLight_xyzDist[it]=GLES20.glGetUniformLocation(intArray!![0],"vertexSpotLight_xyzDist$it")
        }
    }

    /**
     * The vertex stage blends position and normal, rotates the normal by the model matrix, and
     * renormalizes it. It then scales the node color by the ambient factor and adds each light's
     * color times max(0, 1 - distance/range) times intensity. For example, a light with range 10
     * at distance 4 adds 0.6 times its rgb times its intensity.
     */
    override val vs=
            "precision highp float;\n" +
            "\n" +
            "            attribute  vec4 aVertexCoord0;\n" +
            "            attribute  vec4 aVertexCoord1;\n" +
            "            attribute lowp vec3 aNormal0;\n" +
            "            attribute lowp vec3 aNormal1;\n" +
            "            attribute mediump vec2 aTextureCoord0;\n" +
            " uniform  mat4 u_modelMatrix;\n" +
            " uniform  mat4 u_VPM;\n" +
            " uniform lowp vec4 u_NodeColor;\n" +
            " uniform lowp float subframe1Progress;\n" +
            (0 until lightsCount).joinToString(""){ " uniform lowp vec4 vertexSpotLight_RGBA${it};\n uniform  vec4 vertexSpotLight_xyzDist${it};\n" }+
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            " const lowp vec3 AmbilightVec3 = vec3("+lightVector3f.x+","+lightVector3f.y+","+lightVector3f.z+");\n" +
            "void main(){\n" +
            "\n" +
            "  vec4 vertexPosition=aVertexCoord0;\n" +
            "vertexPosition+=(aVertexCoord1-vertexPosition)*subframe1Progress;\n" +
            "vertexPosition=u_modelMatrix*vertexPosition;\n" +
            " lowp vec3 normal=aNormal0+(aNormal1 - aNormal0)*subframe1Progress;\n" +
            "normal=(u_modelMatrix*vec4(normal,0.0)).xyz;"+
            "normal=normal/length(normal);\n"+
            " lowp float ambilightPower="+maxLight+" - length(AmbilightVec3+normal)*${deltaLight/2f};\n" +
            " lowp vec4 vertexColor=u_NodeColor;\n" +
            "vertexColor.rgb*=ambilightPower;\n" +
            (0 until lightsCount).joinToString(""){ "vertexColor.rgb+=vertexSpotLight_RGBA${it}.rgb*(max(0.0,1.0 - length(vertexSpotLight_xyzDist${it}.xyz - vertexPosition.xyz)/vertexSpotLight_xyzDist${it}.a)*vertexSpotLight_RGBA${it}.a);\n" }+
            "v_TexCoordinate0=aTextureCoord0;\n" +
            "vVertexColor=vertexColor;\n" +
            "gl_Position = u_VPM*vertexPosition;\n" +
            "}\n"

    /**
     * The fragment stage multiplies the texture sample by the lit vertex color.
     */
    override val fs ="#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            " uniform  sampler2D texture0;\n" +
            " varying  vec2 v_TexCoordinate0;\n" +
            " varying lowp vec4 vVertexColor;\n" +
            "void main(){\n" +
            "\n" +
            " mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
            "  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
            "pixelColor*=vVertexColor;\n" +
            "gl_FragColor = pixelColor;\n" +
            "}\n"

}
