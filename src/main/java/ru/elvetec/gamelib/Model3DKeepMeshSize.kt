package ru.elvetec.gamelib

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
Не выбрасываем параметры меша, что бы знать размер модели (повышен расход памяти)
 */
class Model3DKeepMeshSize(myRenderer: MyRenderer) : Model3D(myRenderer) {

    /**
     * Per-axis maximum absolute vertex coordinate, so the full extent is twice this. For example,
     * x values from -2 to 1.5 give x = 2. It stays zero until loading finishes.
     */
    val modelSize = Vector3f()

    // один меш
    constructor(myRenderer: MyRenderer, dataResId: Int, preScale : Float = 1f,
                nomalsModifer: ((normals: FloatArray) -> Unit)? = null, fitTo1 : Boolean = false
                ,async:Boolean = true) : this(myRenderer) {
        this.preScale = preScale
        normalsModifer = nomalsModifer
        this.fitTo1 = fitTo1
        val runnable = Runnable {
            // max() and maxOf() throw NoSuchElementException if no meshes are parsed or a mesh has
            // no vertices.
            val loadedMeshs = ParsedMesh.make(
                dataResId, fitTo1, myRenderer.myApplication, preScale)
                // размер модели - максимальный модуль координаты вершин по каждой оси
                modelSize.x = loadedMeshs.map { mesh -> mesh.v.maxOf { Math.abs(it[0]) } }.max()
                modelSize.y = loadedMeshs.map { mesh -> mesh.v.maxOf { Math.abs(it[1]) } }.max()
                modelSize.z = loadedMeshs.map { mesh -> mesh.v.maxOf { Math.abs(it[2]) } }.max()
            val meshes = loadedMeshs.mapNotNull { LoadedToBufferMesh.make(it) }
            drawebleMeshs.addAll(meshes)
            // Set only after modelSize and drawebleMeshs are filled, because the list constructor
            // polls isLoaded and then reads both.
            isLoaded = true
            loadToGLES()
        }
        // When async is false, loading finishes on the calling thread before the constructor
        // returns. When it fails on the loader thread, isLoadFailed turns true.
        if (async) MyThreads.loaderMultyTask { try { runnable.run() } finally { isLoadFailed = !isLoaded } } else runnable.run()
    }

    // Набор мешей
    constructor(myRenderer: MyRenderer, dataResId: List<Int>, preScale : Float = 1f,
                nomalsModifer: ((normals: FloatArray) -> Unit)? = null, fitTo1 : Boolean = false
                ,async:Boolean = true) : this(myRenderer){
        this.fitTo1 = fitTo1
        this.preScale = preScale
        normalsModifer = nomalsModifer
        val models = dataResId.map { resId ->
            Model3DKeepMeshSize(myRenderer, resId,preScale,nomalsModifer,fitTo1,async)
        }
        MyThreads.scopeDef.launch{
            // Polls every 200 ms until every submodel has loaded or failed.
            while(!models.all { it.isLoaded || it.isLoadFailed }) { delay(200)}
                for (m in models) {
                    drawebleMeshs.addAll(m.drawebleMeshs)
                }
                // Per-axis maximum over submodels. For example, (1,3,2) and (2,1,2) give (2,3,2).
                modelSize.x = models.maxOf { it.modelSize.x }
                modelSize.y = models.maxOf { it.modelSize.y }
                modelSize.z = models.maxOf { it.modelSize.z }
                isLoaded = drawebleMeshs.isNotEmpty()
        }
    }
}
