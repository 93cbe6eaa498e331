/*
 * Loads one model resource, builds drawable buffers from it while keeping the parsed meshes, then
 * marks the model loaded and uploads it to GLES, on a loader task when async is true or on the
 * calling thread otherwise.
 */
package ru.elvetec.gamelib

class Model3DKeepParsedMesh : Model3D {

    /**
     * Stays empty until the load runnable finishes.
     */
    var parsedMeshs: List<ParsedMesh> = ArrayList()

    constructor(myRenderer: MyRenderer, dataResId: Int, preScale : Float = 1f,
                nomalsModifer: ((normals: FloatArray) -> Unit)? = null, fitTo1 : Boolean = false
        , async:Boolean = true
    ) : super(myRenderer) {
        this.preScale = preScale
        normalsModifer = nomalsModifer
        this.fitTo1 = fitTo1
        val runnable = Runnable {
            parsedMeshs = ParsedMesh.make(dataResId, fitTo1, myRenderer.myApplication, preScale)
            val meshes = parsedMeshs.mapNotNull { LoadedToBufferMesh.make(it) }
            drawebleMeshs.addAll(meshes)
            isLoaded = true
            loadToGLES()
        }
        if (async) MyThreads.loaderMultyTask { runnable.run() } else runnable.run()
    }

}
