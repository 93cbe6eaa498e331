/*
 * Keeps a separate IntArray from the subclass's loadToGL for each thread that asks, cached in
 * intCash by thread id. intArray and loadedThreadId remember the last thread served, so repeated
 * calls from it skip the map lookup.
 */
package ru.elvetec.gamelib

abstract class GLESIntArray {
    var intArray:IntArray? = null
    var loadedThreadId:Long? = null
    val intCash = HashMap<Long, IntArray>()

    abstract fun loadToGL():IntArray?

    abstract fun recycleGLES()

    fun getValue():IntArray?{
        return getValue(Thread.currentThread().id)
    }

    fun getValue(forThreadId:Long):IntArray?{
        // Switching threads clears loadedThreadId first; if loadToGL returns null it stays null,
        // so the next call from any thread tries the cache and loader again.
        if (forThreadId != loadedThreadId){
            loadedThreadId = null
            intArray = intCash[forThreadId]

            if (intArray == null) intArray = loadToGL()

            if (intArray != null){
                intCash[forThreadId] = intArray!!
                loadedThreadId = forThreadId
            }
        }
        return intArray
    }

}
