/*
 * Holds a mesh as one list of short rows tagged by kind, plus triangle rows and two scale factors.
 * Subclasses fill these lists by overriding createArrays, which the init block calls during
 * construction.
 */
package ru.elvetec.gamelib

import android.content.Context

open class Mesh {
    @JvmField
    var containersScale = 1f
    @JvmField
    var textureScale = 1024f

    @JvmField
    var containers = ArrayList<ShortContainer>()
    @JvmField
    var trianglesContainers = ArrayList<TriangleContainer>()

    open fun createArrays(){

    }

    open inner class ShortContainer{
        @JvmField
        var type:Int = VERTEXES
        lateinit var `val`: ShortArray
    }

    open inner class TriangleContainer{
        lateinit var `val`: ShortArray
    }

    companion object {
         const val VERTEXES = 0
         const val NORMALS = 1
         const val TEXTURES = 2

        const val BYTES_PER_FLOAT = 4

        // Instantiates a mesh class bundled under <package>.Models.<folder>.<name>
        fun make(folder:String, name:String, context: Context):Mesh? {
            return try {
                val clazz = Class.forName("${context.packageName}.Models.$folder.${name}")
                // This requires a no-argument constructor. Any failure, such as a missing class, a
                // failed constructor or a class that is not a Mesh, yields null.
                clazz.getDeclaredConstructor().newInstance() as Mesh
            } catch (ex: Throwable) {
                null
            }
        }
    }

    /**
     * The init block comes after the field initializers, so both lists already exist when
     * createArrays runs. A subclass's own field initializers have not yet run at that point.
     */
    init {
        createArrays()
    }
}
