/*
 * Builds a textured program lit from one fixed direction that is baked into the shader source. For
 * each vertex, the normal is moved into world space by the model matrix, normalized and compared
 * with lightVector3f to scale the node color, and then pelenaCalculationString is spliced in
 * before the outputs. The fragment shader multiplies the texture sample by that color.
 * loadUniformsAndAttributes finds the locations, loadForAllNodes sets the per-pass uniforms and
 * clears the mesh cache, and loadNode sets the per-node state and binds buffers.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

open class TexturedColoredAmbilightPelena(
	myRenderer: MyRenderer,
	val lightVector3f: Vector3f,
	val pelena: FloatArray,
	val maxLight: Float = 1.7f,
	val deltaLight: Float = 1.4f
) : AnyProgram(
	myRenderer
) {

	/**
	 * lightVector3f, maxLight and deltaLight are written into the text when the object is built,
	 * so changing them later does not alter this program. Example with the defaults and a unit
	 * light vector: a normal equal to the negated vector gives a length of 0 and a power of 1.7,
	 * while a normal equal to the vector gives a length of 2 and a power of 1.7 − 2 × 0.7 = 0.3. A
	 * w of 0 keeps the translation out of the normal.
	 */
	override val vs =
		"precision highp float;\n" +
				"\n" +
				"            attribute  vec4 aVertexCoord0;\n" +
				"            attribute lowp vec3 aNormal0;\n" +
				"            attribute mediump vec2 aTextureCoord0;\n" +
				" uniform  mat4 u_modelMatrix;\n" +
				" uniform  mat4 u_VPM;\n" +
				" uniform lowp vec4 u_NodeColor;\n" +
				" uniform  vec3 u_eyePos;\n" +
				" uniform  float pelenaDist;\n" +
				" varying  vec2 v_TexCoordinate0;\n" +
				" varying lowp vec4 vVertexColor;\n" +
				" const lowp vec3 AmbilightVec3 = vec3(${lightVector3f.x},${lightVector3f.y},${lightVector3f.z});\n" +
				"void main(){\n" +
				"\n" +
				"  vec4 vertexPosition=aVertexCoord0;\n" +
				"vertexPosition=u_modelMatrix*vertexPosition;\n" +
				" lowp vec3 normal=aNormal0;\n" +
				"normal=(u_modelMatrix*vec4(normal,0.0)).xyz;\n" +
				"normal=normal/length(normal);\n" +
				" lowp float ambilightPower=$maxLight - length(AmbilightVec3+normal)*${deltaLight / 2};\n" +
				" lowp vec4 vertexColor=u_NodeColor;\n" +
				"vertexColor.rgb*=ambilightPower;\n" +
				pelenaCalculationString +
				"v_TexCoordinate0=aTextureCoord0;\n" +
				"vVertexColor=vertexColor;\n" +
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
				" varying  vec2 v_TexCoordinate0;\n" +
				" varying lowp vec4 vVertexColor;\n" +
				"void main(){\n" +
				"\n" +
				" mediump vec2 textureCoordinate0=v_TexCoordinate0;\n" +
				"  vec4 pixelColor=texture2D(texture0, textureCoordinate0);\n" +
				"pixelColor*=vVertexColor;\n" +
				"gl_FragColor = pixelColor;\n" +
				"}\n"

	/**
	 * Each location stays -1 until loadUniformsAndAttributes runs, and GL ignores uniform calls
	 * made at -1.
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

	/**
	 * The mesh whose buffers are currently bound; it is reset at the start of each pass.
	 */
	var loadedMesh: DrawableMesh? = null

	/**
	 * Returns null and draws nothing when the node has no texture or node.frame0 has no mesh;
	 * otherwise it returns mesh.vertexes. The sampler is set to 0 because the texture is bound to
	 * unit GL_TEXTURE0.
	 */
	override fun loadNode(node: Node): Int? {
		val textureId = node.texture?.getGLESTexture() ?: return null
		val mesh = node.model3D_0.drawebleMeshs.getOrNull(node.frame0) ?: return null
		GLES20.glUniformMatrix4fv(u_modelMatrix, 1, false, node.modelMatrix, 0)
		GLES20.glUniform4fv(u_NodeColor, 1, node.color, 0)
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
		GLES20.glUniform1i(texture0, 0)
		// Buffers are rebound only when the mesh changes
		if (loadedMesh != mesh) {
			mesh.passVBO(this, aVertexCoord0)
			mesh.passNBO(this, aNormal0)
			mesh.passTCBO(this, aTextureCoord0)
			loadedMesh = mesh
		}
		return mesh.vertexes
	}

	override fun drawUINodes(nodes: List<Node>) {
	}

	/**
	 * Only the first value of pelena is uploaded, since the count is 1. Clearing loadedMesh makes
	 * the first node of each pass rebind its buffers instead of relying on bindings left over from
	 * an earlier pass.
	 */
	override fun loadForAllNodes(viewProjectionControl: ViewProjectionControl) {
		GLES20.glUniform3fv(u_eyePos, 1, viewProjectionControl.viewParams.eyePosition.getPoints(), 0)
		GLES20.glUniform1fv(pelenaDist, 1, pelena, 0)
		GLES20.glUniformMatrix4fv(u_VPM, 1, false, viewProjectionControl.vpm, 0)
		loadedMesh = null
	}

	/**
	 * Every lookup reads intArray!![0], so intArray must already be set or the !! throws.
	 */
	override fun loadUniformsAndAttributes() {
		u_modelMatrix = GLES20.glGetUniformLocation(intArray!![0], "u_modelMatrix")
		u_VPM = GLES20.glGetUniformLocation(intArray!![0], "u_VPM")
		u_NodeColor = GLES20.glGetUniformLocation(intArray!![0], "u_NodeColor")
		u_eyePos = GLES20.glGetUniformLocation(intArray!![0], "u_eyePos")
		pelenaDist = GLES20.glGetUniformLocation(intArray!![0], "pelenaDist")
		texture0 = GLES20.glGetUniformLocation(intArray!![0], "texture0")
		aVertexCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aVertexCoord0")
		aNormal0 = GLES20.glGetAttribLocation(intArray!![0], "aNormal0")
		aTextureCoord0 = GLES20.glGetAttribLocation(intArray!![0], "aTextureCoord0")
	}

}
