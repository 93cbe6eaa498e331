/*
 * Holds a renderable model as a list of DrawableMesh objects that is filled from parsed Mesh data,
 * from packaged resources, from a folder and name pair or from generated point clouds. Most
 * synchronous paths wrap parsed data in LoadedToBufferMesh. Some of them then call loadToGLES,
 * which swaps each buffer mesh for a LoadedToGLMesh in place. The resource constructors load
 * through loadAction on a worker, so isLoaded and isLoadFailed act as the shared completion flags
 * that callers and the multi-resource constructor poll. The point-cloud builders fill a flat x,y,z
 * FloatArray and pass it to createMeshFromFloatArray.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.jvm.JvmOverloads
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Модель из набора DrawableMesh: загружается из файлов, ресурсов,
 * массивов точек или картинок.
 */
open class Model3D {
    /**
     * Base constructor. Every other constructor delegates here, so field initializers have already
     * run before any of their bodies set fitTo1, preScale or startIndex.
     */
    constructor(myRenderer: MyRenderer) {
        this.myRenderer = myRenderer
    }

    val myRenderer: MyRenderer
    /**
     * True once at least one mesh is in drawebleMeshs. Some paths set it before the meshes reach
     * the GPU.
     */
    var isLoaded = false
    // Set when loading from a resource has failed for good, so nothing will load later.
    var isLoadFailed = false
    var showBackFaces = false
    /**
     * Entries start as LoadedToBufferMesh and may be replaced by LoadedToGLMesh at the same index.
     * Because of this, indices stay stable across loadToGLES.
     */
    var drawebleMeshs: ArrayList<DrawableMesh> = arrayListOf()

    var dbName: String = ""
    var modelNames: String = ""
    var preScale: Float = 1f
    var textureScale: Float = 1f

    /**
     * Copies the list into a new ArrayList and marks the model loaded without calling loadToGLES.
     */
    constructor(myRenderer: MyRenderer, drawableMeshes: List<DrawableMesh>) : this(myRenderer) {
        this.drawebleMeshs = ArrayList(drawableMeshes)
        isLoaded = true
    }

    constructor(myRenderer: MyRenderer, mesh: Mesh, preScale: Float = 1f, nomalsModifer: ((FloatArray) -> Unit)? = null, fitTo1: Boolean = false) : this(
        myRenderer
    ) {
        this.fitTo1 = fitTo1
        // With fitTo1 the scale becomes preScale / (30000 / containersScale). For example,
        // preScale 1 and containersScale 300 give 1 / 100 = 0.01.
        val scale = if (fitTo1) preScale / (30000 / mesh.containersScale) else preScale
        val myMesh = ParsedMesh(mesh, scale)
        if (nomalsModifer != null) {
            // The modifier is called once per normals array in myMesh.n and may change the arrays
            // in place before they are buffered.
            for (normals in myMesh.n) {
                nomalsModifer.invoke(normals)
            }
        }
        drawebleMeshs = arrayListOf(LoadedToBufferMesh(myMesh))
        isLoaded = true
        loadToGLES()
    }

    /**
     * Loads one resource through loadAction. With async the load runs inside
     * MyThreads.loaderMultyTask and the constructor returns at once, so isLoaded stays false until
     * loadAction succeeds.
     */
    constructor(
        myRenderer: MyRenderer,
        dataResId: Int,
        preScale: Float = 1f,
        nomalsModifer: ((FloatArray) -> Unit)? = null,
        fitTo1: Boolean = false,
        async: Boolean = true
    ) : this(
        myRenderer
    ) {
        this.fitTo1 = fitTo1
        this.preScale = preScale
        this.normalsModifer = nomalsModifer
        if (async) {
            MyThreads.loaderMultyTask {
                loadAction(
                    dataResId,
                    this,
                    fitTo1,
                    myRenderer.myApplication
                )
            }
        } else {
            // In the synchronous path the first attempt runs on the calling thread, but retries
            // still go through MyThreads.scopeDef.
            loadAction(dataResId, this, fitTo1, myRenderer.myApplication)
        }
    }

    /**
     * Загружает по модели на каждый ресурс и, когда все загружены,
     * собирает их меши в эту модель.
     */
    constructor(
        myRenderer: MyRenderer,
        dataResId: List<Int>,
        preScale: Float = 1f,
        nomalsModifer: ((FloatArray) -> Unit)? = null,
        fitTo1: Boolean = false,
        async: Boolean = true
    ) : this(
        myRenderer
    ) {
        // The settings are stored on the aggregate model, and each sub-model also receives them
        // directly.
        this.fitTo1 = fitTo1
        this.preScale = preScale
        this.normalsModifer = nomalsModifer
        // Each sub-model starts its own loadAction, asynchronously or not according to async.
        val models = dataResId.map { Model3D(myRenderer, it, preScale, nomalsModifer, fitTo1, async) }
        MyThreads.scopeDef.launch {
            // Polls every 200 ms until every sub-model reports isLoaded or isLoadFailed, then
            // appends their meshes in the order of dataResId.
            while (models.any { !it.isLoaded && !it.isLoadFailed }) delay(200)
            models.forEach { drawebleMeshs.addAll(it.drawebleMeshs) }
            // Ends false when every sub-model failed or produced no meshes. The aggregate's own
            // isLoadFailed is not set here.
            isLoaded = drawebleMeshs.isNotEmpty()
        }
    }

    constructor(
        myRenderer: MyRenderer,
        meshs: List<Mesh>, preScale: Float = 1f, meshModifer: ((Array<FloatArray>) -> Unit)? = null,
        fitTo1: Boolean = false
    ) : this(myRenderer) {
        this.fitTo1 = fitTo1
        // One shared scale comes from the largest containersScale, so all meshes keep their
        // relative sizes. An empty list gives null from maxOrNull, and preScale is then used as it
        // is.
        val scale:Float = if (fitTo1) {
            val maxScale = meshs.map { it.containersScale }.maxOrNull()
            if (maxScale != null) preScale / (30000 / maxScale) else preScale
        } else preScale
        val parsedMeshes = meshs.map {
            val parsedMesh = ParsedMesh(it, scale)
            // This modifier receives the whole normals array of each parsed mesh at once, not one
            // inner array at a time.
            meshModifer?.invoke(parsedMesh.n)
            parsedMesh
        }
        drawebleMeshs = parsedMeshes.map { LoadedToBufferMesh(it) }.toCollection(ArrayList())
        isLoaded = true
        loadToGLES()
    }

    constructor(
        myRenderer: MyRenderer,
        mesh: Mesh, meshLoader: MeshLoader, preScale: Float = 1f,
        meshModifer: ((Array<FloatArray>) -> Unit)? = null, fitTo1: Boolean = false) : this(
        myRenderer) {
        this.fitTo1 = fitTo1
        // Uses the same fitTo1 scaling as the single-mesh constructor, but the modifier gets the
        // whole normals array.
        val scale = if (fitTo1) preScale / (30000 / mesh.containersScale) else preScale
        val parsedMeshes = ParsedMesh(mesh, scale)
        meshModifer?.invoke(parsedMeshes.n)
        drawebleMeshs = arrayListOf(LoadedToBufferMesh(parsedMeshes))
        isLoaded = true
        loadToGLES()
    }

    /**
     * Задаёт папку и имена моделей и передаёт загрузку в meshLoader.
     */
    constructor(
        myRenderer: MyRenderer, meshLoader: MeshLoader, folderName: String,
        modelNames: String, startIndex: Int) : this(myRenderer) {
        // preScale is not set here, so it stays at its default of 1.
        this.startIndex = startIndex
        dbName = folderName
        this.modelNames = modelNames
        meshLoader.loadModel3D(this)
    }

    /**
     * This constructor and the next store the same fields and differ only in the order of preScale
     * and the name arguments.
     */
    constructor(
        myRenderer: MyRenderer, meshLoader: MeshLoader, preScale: Float, folder: String,
        className: String, startId: Int) : this(myRenderer) {
        this.preScale = preScale
        dbName = folder
        modelNames = className
        startIndex = startId
        meshLoader.loadModel3D(this)
    }

    constructor(
        myRenderer: MyRenderer, meshLoader: MeshLoader, folder: String,
        className: String, preScale: Float, startId: Int) : this(myRenderer) {
        this.preScale = preScale
        dbName = folder
        modelNames = className
        startIndex = startId
        meshLoader.loadModel3D(this)
    }

    /**
     * Same as the meshLoader constructor, but it uses the renderer's own meshLoader.
     */
    constructor(myRenderer: MyRenderer, folderName: String, modelNames: String,
                startIndex: Int) : this(myRenderer) {
        this.startIndex = startIndex
        dbName = folderName
        this.modelNames = modelNames
        myRenderer.meshLoader.loadModel3D(this)
    }

    constructor(myRenderer: MyRenderer, folderName: String, modelNames: String) : this(myRenderer) {
        // A negative startIndex selects the single-model branch of loadFromJavaClass instead of
        // the numbered-frame branch.
        this.startIndex = -1
        dbName = folderName
        this.modelNames = modelNames
        myRenderer.meshLoader.loadModel3D(this)
    }

    /**
    Добавляет mesh из массива точек со случайными нормалями
     */
    fun createMeshFromFloatArray(
        vertexes: FloatArray) {
        // Each normal component is an independent value in -1..1, drawn from a new Random per
        // component.
        val normals = FloatArray(vertexes.size)
        for (i in normals.indices) {
            normals[i] = Random().nextFloat() * 2 - 1
        }
        val myMesh = ParsedMesh(vertexes, normals)
        // Adds a buffer mesh only, and nothing is uploaded here. isLoaded is set even when make
        // returns null and nothing is added.
        LoadedToBufferMesh.make(myMesh)?.let { drawebleMeshs.add(it) }
        isLoaded = true
    }

    fun createMeshFromFloatArray(
        vertexes: FloatArray, normals: FloatArray) {
        // The normals array is used as given, one value per vertex coordinate.
        val myMesh = ParsedMesh(vertexes, normals)
        LoadedToBufferMesh.make(myMesh)?.let { drawebleMeshs.add(it) }
        isLoaded = true
    }


    fun shortDiscription(): String {
        // Yields "dbName, modelNames".
        return StringBuilder(dbName).append(", ").append(modelNames).toString()
    }

    /**
     * Holds the toString text after the first call.
     */
    private var aboutText: String? = null
    override fun toString(): String {
        // The text is built only once, so later calls keep showing the field values from the first
        // call.
        if (aboutText == null) {
            aboutText =
                StringBuilder("Model3D  ").append(dbName).append("  ").append(modelNames)
                    .append("\nisLoaded=").append(isLoaded).append("\n")
                    .append("showBackFaces=").append(showBackFaces).append("\n")
                    .append("startIndex=").append(startIndex).append("\n")
                    .append("preScale=").append(preScale).append("\n")
                    .append("textureScale=").append(textureScale).append("\n")
                    .append("Meshs:")
                    .toString()
        }
        return aboutText!!
    }

    /**
     * When true, loaders divide the scale by 30000 / containersScale, as traced in the
     * constructors and in loadFromJavaClass.
     */
    var fitTo1 = false

    /**
     * Старый способ трансформации вершин, нормалей и текстурных координат.
     */
    @Deprecated(message = "use normalsModifer!!!")
    var meshModifer: ((v: Array<FloatArray>, normals: Array<FloatArray>,
                       textureCoords: Array<FloatArray>) -> Unit)? = null

    /**
     * Вызывается для массивов нормалей при загрузке.
     */
    var normalsModifer: ((normals: FloatArray) -> Unit)? = null
    /**
     * A value of 0 or more makes loadFromJavaClass read frames modelNames+startIndex,
     * modelNames+startIndex+1, and so on. A negative value reads modelNames alone.
     */
    var startIndex = 0

    /**
     * Загружает модель dbName/modelNames и складывает её в drawebleMeshs.
     * При startIndex >= 0 загружаются кадры modelNames + индекс.
     */
    open fun loadFromJavaClass() {
        // Returns at once when meshes are already present, so a second call does not add
        // duplicates or divide preScale again.
        if (drawebleMeshs.isNotEmpty()) return
        try {
            if (startIndex >= 0) {
                val meshsFromFiles = mutableListOf<Mesh>()
                // At most 1000 frames are tried, from startIndex to startIndex + 999.
                var i = startIndex; while (i < startIndex + 1000) {
                    val mesh = Mesh.make(dbName, this.modelNames + i, myRenderer.myApplication)
                        ?: break // Загружается только до первого не найденного
                    meshsFromFiles.add(mesh)
                    i++
                }
                // The local preScale below shadows the field only inside this block. It becomes
                // the largest 30000 / containersScale among the frames, which is the value from
                // the frame with the smallest containersScale.
                if (this.fitTo1 && meshsFromFiles.isNotEmpty()) {
                    var preScale = 0f
                    for (myMesh in meshsFromFiles) {
                        preScale = maxOf(preScale, 30000 / myMesh.containersScale)
                    }
                    // For example, frames with containersScale 300 and 600 give 100 and 50, so the
                    // field preScale is divided by 100.
                    this.preScale /= preScale
                }
                // Here preScale again means the field, now divided, so every frame shares one
                // scale.
                for (mesh in meshsFromFiles) {
                    val parsedMesh = ParsedMesh(mesh, preScale)
                    meshModifer?.invoke(
                        parsedMesh.v, parsedMesh.n,
                        parsedMesh.t)
                    LoadedToBufferMesh.make(parsedMesh)
                        ?.let {
                            drawebleMeshs.add(it)
                        }
                }
            } else {
                // Mesh.make returning null leaves drawebleMeshs empty, and no exception is raised.
                val mesh = Mesh.make(dbName, modelNames, myRenderer.myApplication)
                if (mesh != null) {
                    if (this.fitTo1) preScale /= 30000 / mesh.containersScale // что бы оставался 1 без преобразований и поворотов.
                    val parsedMesh = ParsedMesh(mesh, preScale)
                    meshModifer?.invoke(parsedMesh.v, parsedMesh.n, parsedMesh.t)
                    LoadedToBufferMesh.make(parsedMesh)?.let { drawebleMeshs.add(it) }
                }
            }
        } catch (e: Exception) {
            // Any exception stops further loading. Frames already added are kept, and a log entry
            // is written only when none were loaded.
            if (drawebleMeshs.isEmpty()) myRenderer.myApplication.myAnalitics
                .i("Model3D", "$dbName $modelNames $startIndex "
                            + " was loaded " + drawebleMeshs.size + " frames")
        }
        // A partial load still counts as loaded when at least one frame was added.
        isLoaded = drawebleMeshs.isNotEmpty()
    }

    /**
     * Создатель модели из случайного массива точек
     */
    fun loadCubeRandomPixels(count: Int): Model3D {
        // Places count points uniformly in the cube -0.5..0.5 on each axis. The method returns
        // this so calls can be chained.
        val vfs = FloatArray(count * 3)
        val random = Random()
        for (i in vfs.indices) vfs[i] = random.nextFloat() - 0.5f
        createMeshFromFloatArray(vfs)
        return this
    }

    /**
     * Создатель модели из случайного массива точек PixelsPlane
     */
    fun loadPlaneRandomPixels (count: Int) {
        // Same as the cube, but every z is 0, so the points lie in the XY plane.
        val pixelsFlatArray = FloatArray(count * 3)
        val random = Random()
        var i = 0; while (i < pixelsFlatArray.size) {
            pixelsFlatArray[i] = random.nextFloat() - 0.5f // между -0.5 и 0.5
            pixelsFlatArray[i + 1] = random.nextFloat() - 0.5f
            pixelsFlatArray[i + 2] = 0f
            i += 3
        }
        createMeshFromFloatArray(pixelsFlatArray)
    }

    /**
     * Загружает полусферу (z >= 0) из случайных точек на единичной сфере.
     */
    fun loadPoluSferaPixels(count: Int): Model3D {
        val gaussVerticles = FloatArray(count * 3)
        val random = Random()
        var i = 0
        // The i + 2 bound keeps the loop on whole triples. A count of 0 creates an empty mesh.
        while (i + 2 < gaussVerticles.size) {
            gaussVerticles[i] = -0.5f + random.nextFloat()
            gaussVerticles[i + 1] = -0.5f + random.nextFloat()
            // Because z starts in 0..0.5 and dividing by the positive length keeps its sign, every
            // point ends on the unit sphere with z of 0 or more.
            gaussVerticles[i + 2] = random.nextFloat() * 0.5f // слегка z>0
            var d = sqrt(
                (gaussVerticles[i] * gaussVerticles[i] + gaussVerticles[i + 1]
                        * gaussVerticles[i + 1]
                        + gaussVerticles[i + 2]
                        * gaussVerticles[i + 2]).toDouble())
                .toFloat()
            // Keeps the division finite when all three random values happen to be 0.
            if (d == 0f) d = 0.000001f
            gaussVerticles[i] /= d
            gaussVerticles[i + 1] /= d
            gaussVerticles[i + 2] /= d
            i += 3
        }
        createMeshFromFloatArray(gaussVerticles)

        return this
    }

    /**
     * Spreads count points in a vertical stack with random x and z.
     */
    fun loadCubeSortedPixels(count: Int) {
        val pixelsFlatArray = FloatArray(count * 3)
        val random = Random()
        var i = 0; while (i < count) {
            pixelsFlatArray[i * 3] = random.nextFloat() - 0.5f
            // y falls from 0.5 by 1 / count per point. For count 4 the values are 0.5, 0.25, 0 and
            // -0.25, so the last point stops short of -0.5.
            pixelsFlatArray[i * 3 + 1] = 0.5f - i / count.toFloat()
            pixelsFlatArray[i * 3 + 2] = random.nextFloat() - 0.5f
            i++
        }
        createMeshFromFloatArray(pixelsFlatArray)
    }

    /**
     * Загружает полукруг (z > 0) в плоскости XZ из случайных точек.
     */
    fun loadPolukrugPixels(count: Int): Model3D {
        val gaussVerticles = FloatArray(count * 3)
        val random = Random()
        var i = 0
        while (i + 2 < gaussVerticles.size) {
            gaussVerticles[i] = -0.5f + random.nextFloat()
            // y is left at 0. Since the product of two randoms lies in 0..1, z lies in (0, 0.5].
            gaussVerticles[i + 2] = (1 - random.nextFloat() * random.nextFloat()) * 0.5f// слегка z>0
            // Dividing x and z by their 2D length puts every point on the unit circle in the XZ
            // plane.
            var d = hypot(gaussVerticles[i].toDouble(), gaussVerticles[i + 2].toDouble()).toFloat()
            if (d == 0f) d = 0.000001f
            gaussVerticles[i] /= d
            gaussVerticles[i + 2] /= d
            i += 3
        }
        createMeshFromFloatArray(gaussVerticles)
        return this
    }

    /**
     * Загружает полукруг в плоскости XZ, радиус зашумлён на величину noise.
     */
    fun loadPolukrugPixelsWithNoise(count: Int, noise: Float): Model3D {
        val gaussVerticles = FloatArray(count * 3)
        val random = Random()
        var i = 0
        while (i + 2 < gaussVerticles.size) {
            // The angle grows evenly with i, from -π/2 toward π/2. For count 2 the array size is
            // 6, so i = 0 gives -π/2 and i = 3 gives 0.
            val angle: Double = Math.PI * i / gaussVerticles.size - Math.PI / 2
            // Each coordinate gets its own radius factor in 1 - noise/2 .. 1 + noise/2. y stays 0.
            gaussVerticles[i] = (Math.sin(angle) * (1 - noise / 2 + random.nextFloat() * noise)).toFloat()
            gaussVerticles[i + 2] = (Math.cos(angle) * (1 - noise / 2 + random.nextFloat() * noise)).toFloat()
            i += 3
        }
        createMeshFromFloatArray(gaussVerticles)
        return this
    }

    /**
     * Загружает шар случайным массивом точек.
     */
    fun loadSferaPixels(count: Int): Model3D {
        val gaussVerticles = FloatArray(count * 3)
        val random = Random()
        var i = 0
        while (i + 2 < gaussVerticles.size) {
            gaussVerticles[i] = -0.5f + random.nextFloat()
            gaussVerticles[i + 1] = -0.5f + random.nextFloat()
            gaussVerticles[i + 2] = -0.5f + random.nextFloat()
            // The points start uniform in a cube and are then divided by their length, so they lie
            // on the surface of the unit sphere, not inside it.
            var d = sqrt(
                (gaussVerticles[i] * gaussVerticles[i] + gaussVerticles[i + 1] * gaussVerticles[i + 1]
                        + gaussVerticles[i + 2] * gaussVerticles[i + 2]).toDouble()).toFloat()
            if (d == 0f) d = 0.000001f
            gaussVerticles[i] /= d
            gaussVerticles[i + 1] /= d
            gaussVerticles[i + 2] /= d
            i += 3
        }
        createMeshFromFloatArray(gaussVerticles)
        return this
    }

    /**
     * Draws white, centered, multi-line text on a black ARGB_8888 bitmap. It returns null when
     * BitmapMetods.createBitmap cannot create one.
     */
    private fun generateBitmap(text: String, pixelsWeidth: Int, pixelsHeight: Int): Bitmap? {
        val bitmap = BitmapMetods.createBitmap(pixelsWeidth, pixelsHeight, Bitmap.Config.ARGB_8888)
            ?: return null
        val canvas = Canvas(bitmap)
        bitmap.eraseColor(Color.BLACK)
        val p = Paint()
        // dyy keeps the measured pixel height of each line for use in the layout below.
        val texts = text.split("\n").toTypedArray()
        val dyy = IntArray(texts.size)
        var weidth = 0.0f
        var height = 0
        var textScale = 0
        // Grows the text size by one until the widest line reaches the bitmap width or the summed
        // line heights reach 60% of the bitmap height. The width is a running maximum and is never
        // reset between sizes. A text that measures nothing at the first size, such as an empty
        // one, stops it there.
        while (weidth < pixelsWeidth && height < pixelsHeight * 0.6f && (textScale == 0 || weidth + height > 0)) {
            textScale++
            p.textSize = textScale + 1f
            height = 0
            for (line in texts.indices) {
                weidth = Math.max(p.measureText(texts[line]), weidth)
                val bounds = Rect()
                p.getTextBounds(texts[line], 0, texts[line].length, bounds)
                dyy[line] = bounds.height()
                height += dyy[line]
            }
        }
        // The final size is the last textScale, which is one below the size measured in the final
        // pass.
        p.textSize = textScale.toFloat()
        p.isAntiAlias = false
        p.setARGB(255, 255, 255, 255)
        p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.SANS_SERIF
        // Starts so the block of lines is centered vertically. Each baseline sits at 70% of its
        // line height below the line's top.
        var y1 = (pixelsHeight - height) / 2
        for (i in texts.indices) {
            canvas.drawText(texts[i], pixelsWeidth / 2f, y1 + dyy[i] * 0.7f, p)
            y1 += dyy[i]
        }
        return bitmap
    }

    /**
     * Copies the pixels row by row, from top to bottom, in ARGB ints.
     */
    private fun getPixels(bitmap: Bitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The bitmap is recycled, so the caller must not use it after this call.
        bitmap.recycle()
        return pixels
    }

    /**
     * Собирает не чёрные пиксели картинки в массив точек (не больше pixelsCount)
     */
    private fun loadPixels(bitmap: Bitmap?, pixelsCount: Int, proporcii: Int): FloatArray {
        // A missing or recycled bitmap gives two zero floats, which is not a whole x,y,z triple.
        if (bitmap == null || bitmap.isRecycled) {
            return FloatArray(2)
        }
        val vfs: FloatArray
        val h = bitmap.height
        val w = bitmap.width
        val pixels = getPixels(bitmap)
        val finds = ArrayList<FloatArray>()
        var position = 0
        for (y in 0 until h) for (x in 0 until w) {
            val color = pixels[position++]
            // Only the RGB bits are tested, so a fully transparent pixel with nonzero color still
            // counts. x maps to proporcii * (-1..1), and z maps from the top row at 1 down toward
            // -1. y stays 0.
            if (color and 0xFFFFFF != 0) finds.add(
                floatArrayOf(proporcii * (x / w.toFloat() * 2 - 1),
                    0f, 1 - 2 * y / h.toFloat()))
        }
        val n = finds.size
        // When no pixels are lit, count is 0 and the result is an empty array.
        val count = Math.min(pixelsCount, n)
        vfs = FloatArray(3 * count)
        for (i in 0 until count) {
            // Picks evenly spaced hits in scan order. For n = 10 and count = 4 the indices are 0,
            // 2, 5 and 7.
            val finded = finds[i * n / count]
            vfs[i * 3] = finded[0]
            vfs[i * 3 + 1] = finded[1]
            vfs[i * 3 + 2] = finded[2]
        }
        return vfs
    }

    /**
     * Строит облако точек по изображению текста.
     */
    fun loadTextPixels(text: String, pixels: Int) {
        // Finds the smallest power of two, from 1 to 4096, that is strictly greater than
        // proporcii. If none is, degree2 stays 1. For example, proporcii 3 gives degree2 4 and a
        // 256×64 bitmap.
        val proporcii = MyRenderer.getProporcii(text, 64)
        var degree2 = 1
        for (i in 0..12) if (proporcii < Math.round(2.0.pow(i.toDouble())).toInt()) {
            degree2 = Math.round(2.0.pow(i.toDouble())).toInt()
            break
        }
        // The bitmap width grows with degree2, and the same degree2 stretches x in loadPixels, so
        // the cloud keeps the bitmap's width-to-height ratio.
        val bitmap = generateBitmap(text, 64 * degree2, 64)
        val gaussVerticles = loadPixels(bitmap, pixels, degree2)
        createMeshFromFloatArray(gaussVerticles)
    }

    /**
     * Загружаем на GPU: заменяет LoadedToBufferMesh на LoadedToGLMesh
     */
    open fun loadToGLES() {
        // Only entries that are still LoadedToBufferMesh are replaced. A null result from
        // LoadedToGLMesh.make keeps the buffer mesh, and a later call tries it again.
        for (i in drawebleMeshs.indices) {
            val mesh = drawebleMeshs[i]
            if (mesh is LoadedToBufferMesh) {
                val gMesh = LoadedToGLMesh.make(myRenderer, mesh)
                if (gMesh != null) drawebleMeshs[i] = gMesh
            }
        }
    }

    /**
     * Записывает высоту вершины (z) по красному каналу пикселя bitmap
     */
    fun putZ(bitmap: Bitmap, vertexCoords: FloatArray, zIndex: Int, startX: Float, startY: Float,
             sizeX: Int, sizeY: Int, deltaH: Float) {
        val width = bitmap.width
        val height = bitmap.height
        // Maps the vertex x and y from -0.5..0.5 onto pixel columns 0..width-1 and rows
        // 0..height-1. The x and y must already be written two and one slots before zIndex.
        val pixel = bitmap.getPixel(
            Math.round((vertexCoords[zIndex - 2] + 0.5f) * (width - 1)),
            Math.round((vertexCoords[zIndex - 1] + 0.5f) * (height - 1)))
        // The red channel 0..255 maps to roughly -deltaH..deltaH. Red 0 gives -deltaH, 128 gives
        // 0, and 255 gives 127/128 of deltaH.
        vertexCoords[zIndex] = (Color.red(pixel) - 128) / 128f * deltaH
    }

    /**
     * from bitMap making relief
     */
    @JvmOverloads
    fun loadBitmapReliefPixels(bitmap: Bitmap, sizeX: Int = bitmap.width - 1,
                               sizeY: Int = bitmap.height - 1, deltaH: Float = 1f,
                               normalsModifer: ((normalsTmp: FloatArray) -> Unit)? = null) {
        // Stores the modifier on the model as well as applying it below.
        this.normalsModifer = normalsModifer
        val startX = -sizeX / 2f
        val startY = -sizeY / 2f
        // Each grid cell holds two triangles of three vertices with three floats each, which is 18
        // floats.
        val reliefVb = FloatArray(18 * (sizeX * sizeY)) // box
        var i = 0 // iter of vb
        for (ix in 0 until sizeX) {
            var iy = 0
            while (iy < sizeY) {
                // Cell corners span -0.5..0.5 on each axis. For sizeX 4, startX is -2, so ix = 0
                // gives x0 = -0.5 and ix = 3 gives x1 = 0.5. This matches the pixel mapping in
                // putZ.
                val x0 = (ix + startX) / sizeX
                val x1 = (ix + 1 + startX) / sizeX
                val y0 = (iy + startY) / sizeY
                val y1 = (iy + 1 + startY) / sizeY

                // 0 точка
                reliefVb[i] = x0
                // The cell is split into triangles (x0,y1),(x1,y1),(x0,y0) and
                // (x0,y0),(x1,y1),(x1,y0), both wound in the same order.
                reliefVb[i + 1] = y1
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                // 1 точка
                reliefVb[i] = x1
                reliefVb[i + 1] = y1
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                // 2 точка
                reliefVb[i] = x0
                reliefVb[i + 1] = y0
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                // 2
                reliefVb[i] = x0
                reliefVb[i + 1] = y0
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                // 1
                reliefVb[i] = x1
                reliefVb[i + 1] = y1
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                // 3
                reliefVb[i] = x1
                reliefVb[i + 1] = y0
                putZ(bitmap, reliefVb, i + 2, startX, startY, sizeX, sizeY, deltaH)
                i += 3
                iy++
            }
        }
        // Normals start as all zeros and the same length as the vertex array. breakNormals and
        // meshSmooth are then called on the mesh before any modifier sees myMesh.n.
        val normalsTmp = FloatArray(reliefVb.size)
        val myMesh = ParsedMesh(reliefVb, normalsTmp)
        myMesh.breakNormals()
        myMesh.meshSmooth()
        if (normalsModifer != null) {
            for (normals in myMesh.n) {
                normalsModifer.invoke(normals)
            }
        }
        // The result stays a buffer mesh. loadToGLES has to be called to upload it.
        LoadedToBufferMesh.make(myMesh)?.let { drawebleMeshs.add(it) }
        isLoaded = true
    }

    companion object {
        /**
         * Builds a normals modifier that bakes a lighting value into the normals arrays.
         */
        fun getFunNormalsModifierAmbilight(
            ambilightVec: Vector3f = Vector3f(0.6f, -1.0f, -0.2f),
            maxLight: Float = 1f,
            deltaLight: Float = 0.4f
        ): (FloatArray) -> Unit {
            return {  normalsTmp ->
                val localAmbilightVec = Vector3f(ambilightVec)
                localAmbilightVec.normalize()
                // Walks whole x,y,z triples and writes maxLight - vector.getLength() * deltaLight
                // / 2 into the first slot of each one. The other two slots are left unchanged.
                var i = 0; while (i + 2 < normalsTmp.size) {
                    val vector = Vector3f(normalsTmp[i], normalsTmp[i + 1], normalsTmp[i + 2])
                    vector.normalize()
                    vector.add(localAmbilightVec)
                    normalsTmp[i] = maxLight - vector.getLength() * deltaLight / 2
                    i+=3
                }
            }
        }

        /**
         * Divides each x,y,z triple by its own length in place. A trailing partial triple is left
         * untouched.
         */
        var meshModiferNormalizeNormals2: (FloatArray) -> Unit = { normals ->
            var i = 0
            while (i + 2 < normals.size) {
                val len = sqrt((normals[i] * normals[i] + normals[i + 1] * normals[i + 1]
                        + normals[i + 2] * normals[i + 2]).toDouble())
                    .toFloat()
                normals[i] /= len
                normals[i + 1] /= len
                normals[i + 2] /= len
                i += 3
            }
        }

        /**
         * Создаёт FloatBuffer из массива Float, который подходит для GPU
         */
        fun createBuffer(buffer: FloatArray): FloatBuffer? {
            // Returns null if allocation or filling throws.
            var result: FloatBuffer? = null
            try {
                // A direct buffer in native byte order, sized at four bytes per float.
                result = ByteBuffer.allocateDirect(buffer.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                result.put(buffer)
                // Rewinds to the start so that readers see the whole array instead of the end
                // position left by put.
                result.position(0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Makes one load attempt for a resource and appends all returned meshes to the model.
         */
        fun loadAction(dataResId: Int, model3D: Model3D, fitTo1: Boolean, context: Context,
                       repeats: Int = 5){
            // The new meshes are appended, so the empty check below is true only when the model
            // was empty before and this attempt produced nothing.
            model3D.drawebleMeshs.addAll(
            LoadedToBufferMesh.make(
                dataResId, fitTo1, model3D.preScale, model3D.normalsModifer,
                context
            )
            )
            if (model3D.drawebleMeshs.isEmpty()) { // То есть такого mesh нет на сервере или в asset.
                // Retries up to repeats more times, each after a random 100 to 599 ms delay. Once
                // repeats reaches 0 the model stays with isLoaded false and no meshes, and
                // isLoadFailed turns true.
                if (repeats > 0) MyThreads.scopeDef.launch() {
                    val randomTime = 100 + kotlin.random.Random.nextInt(500).toLong()
                    delay(randomTime)
                    loadAction(dataResId, model3D, fitTo1, context, repeats - 1)
                } else model3D.isLoadFailed = true
            } else {
                // On success the model is marked loaded and its buffer meshes are uploaded right
                // away, on whichever thread ran this attempt.
                model3D.isLoaded = true
                model3D.loadToGLES()
            }
        }
    }
}
