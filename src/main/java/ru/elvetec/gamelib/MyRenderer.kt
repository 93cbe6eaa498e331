/*
 * Runs drawing for one or more GL surfaces, with all work serialized on myLock. onSurfaceCreated
 * resets the frame counter and clear mask. onSurfaceChanged sets the viewport, font size and GL
 * blend/depth state. onDrawFrame reapplies that setup whenever the incoming EachRenderer or its
 * ratios change, then paces the frame to the target fps and runs a bounded number of GLES tasks
 * queued for the current thread. It then draws the texture cache, the speed control, the game
 * renderer and finally the UI. gameRenderer and interface3D are built by coroutines and block the
 * reader until ready, and the companion renders text into bitmaps.
 */
package ru.elvetec.gamelib

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Holds per-surface state such as activeEachRenderer, lastDrawTimeNanoSec and frame, which the
 * three surface callbacks read and update under myLock.
 */
open class MyRenderer(val myApplication: MyApplication) {
    /**
     * Start time of the last frame. onSurfaceChanged also resets it, so the next frame measures
     * from the reconfiguration.
     */
    private var lastDrawTimeNanoSec = 0L
    val allPrograms = arrayListOf<AnyProgram>()
    /**
     * UI nodes drawn by uiProgram. The list is cleared at the end of every onDrawFrame, so nodes
     * must be added again for each frame.
     */
    val uiNodes = mutableListOf<Node>()

    var frame = 0
    lateinit var gl: GL10
    var frameTimeMs: Long = 0

    /**
     * Declared before the button texture properties because their initializers call getTexture on
     * it, and Kotlin runs property initializers in declaration order.
     */
    var texturesCash = TexturesCash(this)
    open val renderSpeedControl: RenderSpeedControl = RenderSpeedControl_ByFPS()

    private fun createUIProgram(): UIProgram {
        return UIProgram(this).apply {
            name = "uiProgram"
        }
    }

    /**
     * A task runs only in frames drawn on the thread whose id matches threadId, because
     * onDrawFrame looks up its queue by Thread.currentThread().id.
     */
    fun addGLESTask(task: FutureTask<*>, threadId: Long) {
        var queue = glesTaskQueue.get(threadId)
        if (queue == null) {
            queue = ConcurrentLinkedQueue<FutureTask<*>>()
            // Another thread may have added this thread id's queue meanwhile; that one is kept.
            queue = glesTaskQueue.putIfAbsent(threadId, queue) ?: queue
        }
        queue.add(task)
    }

    val glesTaskQueue = ConcurrentHashMap<Long, ConcurrentLinkedQueue<FutureTask<*>>>()

    /**
     * When this is set and negative at the start of a frame, the current quality step is logged
     * once and the value returns to null.
     */
    var qualityCheckDelayNanoSec: Long? = null
    var activeEachRenderer: EachRenderer? = null
    /**
     * Reconfigures, paces, runs queued tasks and draws, in that order. onSurfaceChanged is called
     * while myLock is already held, which works because synchronized locks are reentrant.
     */
    fun onDrawFrame(gl: GL10, eachRenderer: EachRenderer) {
        synchronized(myLock) {
            this.gl = gl
            // Besides a new EachRenderer, a change in its width or height ratio against the game
            // projection also triggers onSurfaceChanged. Reading gameRenderer blocks until it has
            // been created.
            if (eachRenderer != activeEachRenderer) {
                activeEachRenderer = eachRenderer
                onSurfaceChanged(eachRenderer)
            } else if (gameRenderer != null) {
                if (gameRenderer.viewProjectionControl.projection.weightRatio != eachRenderer.weightRatio) { // test by weightRatio
                    activeEachRenderer = eachRenderer
                    onSurfaceChanged(eachRenderer)
                } else if (gameRenderer.viewProjectionControl.projection.heightRatio != eachRenderer.heightRatio) { // test by heightRatio
                    activeEachRenderer = eachRenderer
                    onSurfaceChanged(eachRenderer)
                }
            }
            // wait for the rest of the frame time of the target fps
            val deltaNanoSec = System.nanoTime() - lastDrawTimeNanoSec
            val targetDeltaNanoSec = 1_000_000_000 /*nano*/ / eachRenderer.fps
            // At 60 fps the target is 16_666_666 ns, so a frame that took 10 ms sleeps about
            // 6.7 ms.
            val sleepNanoSec = targetDeltaNanoSec - deltaNanoSec
            if (sleepNanoSec > 0) {
                TimeUnit.NANOSECONDS.sleep(sleepNanoSec)
            } else if (deltaNanoSec > 2 * targetDeltaNanoSec) {
                myApplication.myAnalitics.d(
                    "frameTimeMs",
                    "$frameTimeMs" + "   " + renderSpeedControl.fPS.toString() + "fps."
                )
            }

            // Measured after the sleep, so the sleep is included: a 16.7 ms frame gives
            // frameTimeMs 16, and a 50 ms frame is clamped to frameTimeLimitMs, 30.
            val deltaTimeNanoSec = System.nanoTime() - lastDrawTimeNanoSec
            lastDrawTimeNanoSec = System.nanoTime()

            frameTimeMs = max(0, min(frameTimeLimitMs, (deltaTimeNanoSec / 1000000).toLong()))

            try {
                val eachGLESTaskQueue =
                    glesTaskQueue.get(Thread.currentThread().id)
                if (eachGLESTaskQueue?.isEmpty() == false) {
                    // Only the queue size seen before the loop is drained, capped at
                    // eachFrameGlesTaskLimit. With 8 queued tasks and a limit of 5, 3 wait for the
                    // next frame. FutureTask.run keeps a task's own exception inside the task for
                    // its get() caller.
                    var eachFrameLimit = eachFrameGlesTaskLimit
                    var size = eachGLESTaskQueue.size
                    while (size-- > 0 && eachFrameLimit > 0) {
                        eachGLESTaskQueue.poll()?.run()
                        eachFrameLimit--
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // Releases the program left active by the previous frame before anything is drawn.
            currentProgram?.disableProgram(this)
            if (!eachRenderer.isWallpaper) {
                interface3D.step()
            }
            try {
                // Incremented before the 60 * 60 check, so the FPS log fires once when frame
                // reaches 3600 after each onSurfaceCreated reset.
                frame++
                if (qualityCheckDelayNanoSec != null) {
                    if (qualityCheckDelayNanoSec!! < 0) {
                        val renderSpeedControl: RenderSpeedControl? = this.renderSpeedControl
                        qualityCheckDelayNanoSec = null
                        if (renderSpeedControl is RenderSpeedControl_ByFPS_Steps) {
                            myApplication.myAnalitics.i(
                                "quality10s",
                                "${renderSpeedControl.currentStep}/${renderSpeedControl.steps}"
                            )
                        }
                    }
                }
                texturesCash.renderTextures()
                GLES20.glClear(clearMask)
                try {
                    renderSpeedControl.draw(
                        this@MyRenderer,
                        eachRenderer
                    )
                    if (frame == 60 * 60) {
                        val trueFPS = renderSpeedControl.fPS / 10
                        val fps10 = "${trueFPS}0+"
                        myApplication.myAnalitics.i("FPS", fps10)
                        myApplication.myAnalitics.d("FPS", renderSpeedControl.fPS.toString())
                    }
                } catch (t: Throwable) {
                }
                try {
                    gameRenderer?.draw(frame, frameTimeMs, deltaTimeNanoSec)
                    TextureHelper.check_GL_ERRORS(myApplication)
                } catch (e: Throwable) {
                    myApplication.myAnalitics.e(
                        e,
                        "gameRenderer.drawNoTransparent()"
                    )
                }
                // The UI is drawn only once the plane model has loaded. A zero vertex count is
                // reported, but drawing goes on.
                if (plane.isLoaded) {
                    if (0 == plane.drawebleMeshs[0].vertexes) {
                        myApplication.myAnalitics.e(Throwable("plane.vertexes=0"))
                    }

                    TextureHelper.check_GL_ERRORS(myApplication)
                    // Order matters: interface3D first, then the UI nodes, then drawAfterAll on
                    // top. Wallpaper surfaces skip interface3D entirely, including its step.
                    uiProgram.useProgram(uiProgram.noVPM)
                    TextureHelper.check_GL_ERRORS(myApplication)
                    if (!eachRenderer.isWallpaper) {
                        interface3D.draw()
                    }
                    TextureHelper.check_GL_ERRORS(myApplication)
                    uiProgram.drawUINodes(uiNodes)

                    if (!eachRenderer.isWallpaper) {
                        interface3D.drawAfterAll()
                    }

                    TextureHelper.check_GL_ERRORS(myApplication)
                }
            } catch (t: Throwable) {
                myApplication.myAnalitics.e(t)
            }
            // Outside the try, so the list is cleared even when drawing throws.
            uiNodes.clear()
            TextureHelper.check_GL_ERRORS(myApplication)
        }
    }

    /**
     * Stores the array reference, so onSurfaceChanged can reapply the same color after a surface
     * change.
     */
    fun setClearColor(bgColor: FloatArray) {
        clearColorCurrent = bgColor
        GLES20.glClearColor(bgColor[0], bgColor[1], bgColor[2], bgColor[3])
    }

    fun onSurfaceChanged(eachRenderer: EachRenderer) {
        synchronized(myLock) {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            myApplication.myAnalitics.d(
                "OpenGLES2",
                "onSurfaceChanged " + Thread.currentThread().name + " w=" + eachRenderer.getWidth() + " h=" + eachRenderer.getHeight()
            )
            // largest power of two from 16 to 128 that fits the scaled screen size
            val minWH = (min(eachRenderer.getWidth(), eachRenderer.getHeight()) * fontSizeScale).toInt()
            // For 1080x1920, minWH is 180: 32, 64 and 128 all fit, giving 128. For 600 px, minWH
            // is 100: 128 breaks the loop, giving 64. Below 32 the size stays 16.
            var newFontSize = Math.round(2.0.pow(4.0)).toInt()
            for (power in 5 until 8) {
                val size = power.toDouble()
                if (minWH < Math.round(2.0.pow(size)).toInt()) {
                    break
                }
                newFontSize = Math.round(2.0.pow(size)).toInt()
            }
            fontSize = newFontSize
            println("fontSize=$newFontSize")
            GLES20.glViewport(0, 0, eachRenderer.getWidth(), eachRenderer.getHeight())
            // Restarts frame timing so the time spent reconfiguring is not counted as a slow
            // frame.
            lastDrawTimeNanoSec = System.nanoTime()
            // Any surface change pauses a level that is in progress.
            if (myApplication.level.status == LevelStatus.Progress)
                myApplication.level.status = LevelStatus.Pause
            interface3D.onConfigChanged()
            setClearColor(clearColorCurrent)

            // GL state is set again on every change, not only on creation.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            gameRenderer?.onSurfaceChanged(eachRenderer)
            activeEachRenderer = eachRenderer
        }
    }

    fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        synchronized(myLock) {
            myApplication.myAnalitics.d("OpenGLES2", "onSurfaceCreated")
            // Resetting frame lets the 3600-frame FPS log fire again for the new surface.
            frame = 0
            clearMask = GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT
        }
    }

    var clearMask =
        GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT
    var clearColorCurrent = floatArrayOf(0f, 0f, 0f, 1f)

    val buttonFonColor = floatArrayOf(1f, 0f, 1f, 0.5f)
    val buttonFonColor_Selected = floatArrayOf(1f, 1f, 0f, 0.5f)

    var uiProgram: UIProgram = createUIProgram()

    var programMixTextures: AnyProgram = MaskProgram(this)
    /**
     * Upper bound for frameTimeMs, which is passed to the game renderer.
     */
    val frameTimeLimitMs = 30L
    val meshLoader: MeshLoader = MeshLoader(this)
    var plane: Model3D = Model3D(this, R.raw.plane_1x1, 1f, null, false, false)
    var buttonFon0Texture: TexturesCash.Texture = texturesCash.getTexture(R.drawable.button_0_fon)
    var buttonDecor0Texture: TexturesCash.Texture = texturesCash.getTexture(R.drawable.button_0_decor)
    var buttonFon1Texture: TexturesCash.Texture = texturesCash.getTexture(R.drawable.button_1_fon)
    var buttonDecor1Texture: TexturesCash.Texture = texturesCash.getTexture(R.drawable.button_1_decor)
    var fontSize = 128
    /**
     * With LAZY start, creation begins on the first gameRenderer read, which blocks that thread
     * until myApplication.createRenderers finishes. From onDrawFrame, that wait happens while
     * holding myLock.
     */
    var _gameRendererCreater: Deferred<AnyRenderer> =
        MyThreads.scopeDef.async(start = CoroutineStart.LAZY) { myApplication.createRenderers() }
    val gameRenderer: AnyRenderer
        get() = runBlocking { _gameRendererCreater.await() }
    var fontSizeScale = 0.16666667f
    /**
     * Started at construction. Unlike the game renderer, it does not wait for a first read.
     */
    private val _interface3DCreater =
        MyThreads.scopeDef.async { Interface3D(this@MyRenderer, myApplication) }
    val interface3D: Interface3D
        get() = runBlocking { _interface3DCreater.await() }
    /**
     * Maximum number of queued GLES tasks run per frame.
     */
    var eachFrameGlesTaskLimit = 5
    /**
     * Serializes onDrawFrame, onSurfaceChanged and onSurfaceCreated.
     */
    val myLock = Any()

    var currentProgram: AnyProgram? = null

    companion object {
        val osX = Vector3f(1, 0, 0)
        val osY = Vector3f(0, 1, 0)
        val osZ = Vector3f(0, 0, 1)

        /**
         * Height per line plus gaps. With h=120, three lines and interval 0.5, the result is 120 /
         * (3 + 2 * 0.5) = 30.
         */
        private fun getFontSize(h: Int, textByLines: Array<String>, interval: Float) =
            h.toFloat() / (textByLines.size + (textByLines.count() - 1) * interval).toFloat()

        /**
         * Width-to-height ratio of the widest line against the total text height, at the font size
         * that fills h.
         */
        fun getProporcii(text: String, h: Int, interval: Float = 0f): Float {
            val textByLines = text.split("\n").toTypedArray()
            val fontSize = getFontSize(h, textByLines, interval)

            val rectByLine: List<Rect> = createRectByLine(
                textByLines,
                createPaint(fontSize)
            )
            val textH = getTextH(rectByLine, fontSize, interval)
            return rectByLine.maxOf { it.width() } * 1f / textH
        }

        fun getTextH(
            rectByLine: List<Rect>,
            fontSize: Float,
            interval: Float
        ): Float {
            // Sum of the tight line-bound heights plus interval-scaled gaps between lines. A
            // single line has no gap.
            return rectByLine.map { it.height() }.sum() + (rectByLine.count() - 1) * fontSize * interval
        }

        fun createRectByLine(
            textByLines: Array<String>,
            paint: Paint
        ): List<Rect> = textByLines.map {
            // getTextBounds fills bounds relative to the baseline, so top is negative for glyphs
            // above it.
            Rect().apply { paint.getTextBounds(it, 0, it.length, this) }
        }

        fun createPaint(fontSize: Float) = Paint().apply {
            this.textSize = fontSize
            this.isAntiAlias = false
            // Centered alignment makes the x passed to drawText the horizontal center of the line.
            textAlign = Paint.Align.CENTER
            typeface = Typeface.SANS_SERIF
        }

        private val blur = BlurMaskFilter(7f, BlurMaskFilter.Blur.NORMAL)
        /**
         * Bitmap width is h * bitmapProporcii. Returns null when BitmapMetods.createBitmap gives
         * none.
         */
        fun generateBitmap(
            text: String,
            color: Int,
            h: Int,
            bitmapProporcii: Int,
            config: Bitmap.Config,
            interval: Float = 0f,
            paintFlags: Int? = null,
            blurFlag: Boolean = true
        ): Bitmap? {
            val textByLines = text.split("\n").toTypedArray()
            val fontSize = getFontSize(h, textByLines, interval)
            val paint = createPaint(fontSize)
            val rectByLine: List<Rect> = createRectByLine(
                textByLines,
                paint
            )
            val spaceInterval = (fontSize * interval).toInt()
            paint.color = color
            val textH = getTextH(rectByLine, fontSize, interval)

            val w = h * bitmapProporcii
            val output = BitmapMetods.createBitmap(w, h, config)
            output ?: return null
            val canvas = Canvas(output)
            // Starts at the top of the vertically centered text block. Subtracting rect.top turns
            // that top edge into the line's baseline.
            var currentH = (h) / 2 - (textH / 2)
            var currentW: Int
            // The shadow offset is 3% of the font size, truncated: a 40 px font gives 1 px.
            val distShadow = (fontSize * 0.03f).toInt()
            for (i in textByLines.indices) {
                if (blurFlag) {
                    // shadow under the text
                    paint.color = Color.BLACK
                    paint.maskFilter = blur
                    // paintFlags is merged only on the shadow path but is not cleared afterwards,
                    // so it also affects the main text. With blurFlag false, it is never applied.
                    paintFlags ?.let {
                        paint.flags = paintFlags or paint.flags
                    }
                    currentW = (w / 2) + distShadow
                    canvas.drawText(
                        textByLines[i],
                        currentW.toFloat(),
                        currentH - rectByLine[i].top + distShadow,
                        paint
                    );
                }
                paint.color = color
                paint.maskFilter = null
                canvas.drawText(
                    textByLines[i],
                    w / 2f,
                    currentH - rectByLine[i].top,
                    paint
                );
                // The gap is truncated to whole pixels before it is added.
                currentH += rectByLine[i].height() + (spaceInterval)
            }
            return output
        }
    }

    /**
     * Before any surface is active, this falls back to the display metrics.
     */
    val height: Int
        get() = activeEachRenderer?.getHeight() ?: myApplication.resources.displayMetrics.heightPixels
    val width: Int
        get() = activeEachRenderer?.getWidth() ?: myApplication.resources.displayMetrics.widthPixels

    var fitW = false
    var fitH = false
    /**
     * When no surface is active, for 1080x1920 with neither fit flag set, the average side is
     * 1500, giving heightRatio 1.28. The average uses integer division, so an odd sum is
     * truncated.
     */
    val heightRatio: Float get() = activeEachRenderer?.heightRatio?:if (fitW) {
        (height / width.toFloat())
    } else if(fitH){
        (1f)
    } else {
        val minValue = ((height + width) / (2)).toFloat()
        height / minValue
    }

    /**
     * In the same 1080x1920 case, weightRatio is 1080 / 1500 = 0.72. With fitW it is 1, and with
     * fitH it is width / height.
     */
    val weightRatio: Float get() = activeEachRenderer?.weightRatio?:if (fitW) {
        (1f)
    }else  if(fitH){
        (width / height.toFloat())
    } else {
        val minValue = ((height + width) / (2)).toFloat()
        width / minValue
    }
}
