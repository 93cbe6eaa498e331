/*
 * Base for GLES 2.0 shader programs that register with a MyRenderer, compile and link their vertex
 * and fragment sources in loadToGL, and track which vertex attributes they enabled. Drawing goes
 * through drawNode, which activates the program with useProgram, lets the subclass bind per-node
 * data in loadNode, sets face culling, then draws. The renderer's currentProgram is shared state:
 * switching programs first disables the previous program's attributes.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20

abstract class AnyProgram(val myRenderer: MyRenderer) : GLESIntArray() {
    var enabledAttributes: Int = 0
    var name: String? = null
    val white = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)
    var drawMode: Int = GLES20.GL_TRIANGLES
    /**
     * Holds the distinct attribute locations enabled since the last disableProgram; only the first
     * enabledAttributes entries are valid, and capacity is 50.
     */
    val attributes = IntArray(50)

    init {
        myRenderer.allPrograms.add(this)
    }

    abstract val vs: String
    abstract val fs: String

    override fun loadToGL(): IntArray? {
        val vertexShader = ShaderHelperASD.compileShader(GLES20.GL_VERTEX_SHADER, vs)
        val fragmentShader = ShaderHelperASD.compileShader(GLES20.GL_FRAGMENT_SHADER, fs)
        val programToDraw = IntArray(1)
        programToDraw[0] = ShaderHelperASD.createAndLinkProgram(vertexShader, fragmentShader, arrayOf())
        intArray = programToDraw
        loadUniformsAndAttributes()
        return intArray
    }

    private fun draw(triangles: Int) {
        GLES20.glDrawArrays(drawMode, 0, triangles)
    }

    /**
     * The attribute is enabled in GL on every call, but its location is recorded only once, so
     * disableProgram disables each location one time.
     */
    fun enableAttribute(attr: Int) {
        GLES20.glEnableVertexAttribArray(attr)
        for (i in 0..enabledAttributes-1) {
            if (attributes[i] == attr) return
        }
        attributes[enabledAttributes++] = attr
    }

    open fun disableProgram(myRenderer: MyRenderer) {
        while(enabledAttributes > 0) {
            GLES20.glDisableVertexAttribArray(attributes[--enabledAttributes])
        }
        myRenderer.currentProgram = null
    }

    open fun drawUINodes(nodes: List<Node>) {
    }

    /**
     * Returns false without drawing when loadNode yields null; otherwise draws bufferSize vertices
     * from index 0 with the current drawMode.
     */
    fun drawNode(node: Node, viewProjectionControl: ViewProjectionControl): Boolean {
        useProgram(viewProjectionControl)
        val bufferSize = loadNode(node)
        if (bufferSize != null) {
            if (node.model3D_0.showBackFaces) {
                GLES20.glDisable(GLES20.GL_CULL_FACE)
            } else {
                GLES20.glEnable(GLES20.GL_CULL_FACE)
            }
            GLES20.glDrawArrays(drawMode, 0, bufferSize)
            return true
        } else {
            return false
        }
    }

    /**
     * Acts only on a program change: the old program's attributes are disabled before
     * glUseProgram, and shared data is loaded once through loadForAllNodes rather than per node.
     */
    fun useProgram(viewProjectionControl: ViewProjectionControl) {
        if (myRenderer.currentProgram != this) {
            myRenderer.currentProgram?.disableProgram(myRenderer)
            GLES20.glUseProgram(getValue()!![0])
            loadForAllNodes(viewProjectionControl)
            myRenderer.currentProgram = this
        }
    }

    abstract fun loadUniformsAndAttributes()
    abstract fun loadForAllNodes(viewProjectionControl: ViewProjectionControl)

    abstract fun loadNode(node: Node): Int?

    override fun recycleGLES() {
    }

    companion object {
        /**
         * GLSL line that fades vertex alpha over the tenth of pelenaDist beyond pelenaDist from
         * u_eyePos; for pelenaDist 100, alpha stays full up to distance 100 and reaches zero at
         * 110.
         */
        val pelenaCalculationString = "vertexColor.a *= clamp(1.0 - (length(vertexPosition.xyz-u_eyePos.xyz)-pelenaDist)/(pelenaDist*0.1),0.0,1.0);\n"
    }
}
