/*
 * Uploads a LoadedToBufferMesh into up to three GL array buffers: slot 0 holds positions, slot 1
 * normals and slot 2 texture coordinates. The pass methods index the ids from getValue() by those
 * same slots, and delete frees the slots the flags say exist. Instances come only from make, which
 * returns null if construction throws.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import java.nio.FloatBuffer

class LoadedToGLMesh private constructor(val myRenderer: MyRenderer, val loadedToBufferMesh:LoadedToBufferMesh): DrawableMesh(){
    init {
        vertexes=loadedToBufferMesh.vertexes
        triangles=loadedToBufferMesh.triangles
        haveNormals=loadedToBufferMesh.haveNormals
        haveTextures=loadedToBufferMesh.haveTextures
    }

    fun delete(){
        val id=getValue()
        GLES20.glDeleteBuffers(1,id,0)
        if (haveNormals) GLES20.glDeleteBuffers(1,id,1)
        if (haveTextures) GLES20.glDeleteBuffers(1,id,2)
    }

    fun fillBuffer(ids:IntArray,fb: FloatBuffer,id:Int){
        GLES20.glBindBuffer(type, ids[id])
        // Size is in bytes, e.g. 300 floats give 1200, and unbinding afterwards keeps the binding
        // from leaking into later calls.
        GLES20.glBufferData(type, fb.capacity() * Float.SIZE_BYTES, fb, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(type, 0)
    }

    override fun loadToGL(): IntArray {
        val ids = IntArray(3)
                GLES20.glGenBuffers(1, ids, 0)
                fillBuffer(ids,loadedToBufferMesh.mVertexCoords,0)

                // Normal and texture buffers are generated only when the mesh has them, which
                // leaves unused slots at 0.
                if (haveNormals) {
                    GLES20.glGenBuffers(1, ids, 1)
                    fillBuffer(ids,loadedToBufferMesh.mNormalCoords!!,1)
                }
                 if (haveTextures) {
                    GLES20.glGenBuffers(1, ids, 2)
                    fillBuffer(ids,loadedToBufferMesh.mTextureCoords!!,2)
                }
        return ids
    }

    override fun passNBO(program: AnyProgram, attribute: Int) {
        GLES20.glBindBuffer(type, getValue()!![1])
                            program.enableAttribute(attribute)
                            // Normals use 3 floats per vertex, tightly packed from offset 0.
                            // Unbinding right after is fine because the pointer keeps the buffer
                            // that was bound at call time.
                            GLES20.glVertexAttribPointer(attribute, 3, GLES20.GL_FLOAT, false, 0, 0)
                            GLES20.glBindBuffer(type, 0)
    }
    override fun passTCBO(program: AnyProgram, attribute: Int){
        GLES20.glBindBuffer(type, getValue()!![2])
                            program.enableAttribute(attribute)
                            // Texture coordinates use 2 floats per vertex.
                            GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT,
                                    false, 0, 0)
                            GLES20.glBindBuffer(type, 0)
    }
    override fun passVBO(program: AnyProgram, attribute: Int){
        GLES20.glBindBuffer(type, getValue()!![0])
                            program.enableAttribute(attribute)
                            GLES20.glVertexAttribPointer(attribute, 3, GLES20.GL_FLOAT, false, 0, 0)
                            GLES20.glBindBuffer(type, 0)
    }

    override fun recycleGLES() {
        TODO("Not yet implemented")
    }

    companion object{
        fun make(myRenderer: MyRenderer,loadedToBufferMesh: LoadedToBufferMesh)= try {
            LoadedToGLMesh(myRenderer, loadedToBufferMesh)
        }catch (e:Throwable){
            e.printStackTrace()
            null
        }
        const val type=GLES20.GL_ARRAY_BUFFER

    }
}
