/*
 * Abstract mesh whose subclasses bind their buffers to a program attribute; the colored programs
 * draw vertexes vertices after passVBO.
 */
package ru.elvetec.gamelib

abstract class DrawableMesh: GLESIntArray() {
    abstract fun passVBO(program: AnyProgram, attribute: Int)
    var vertexes: Int = 0
    var triangles: Int = 0
    var haveNormals = false
    var haveTextures = false
    abstract fun passNBO(program: AnyProgram, attribute: Int)
    abstract fun passTCBO(program: AnyProgram, attribute: Int)
}
