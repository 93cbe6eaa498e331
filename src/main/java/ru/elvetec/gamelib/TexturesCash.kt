/*
 * Caches GL textures under a string key built by each texture's toString and counts their users,
 * so repeated requests for the same resource, text or masked pair share one texture, which is
 * freed when the count falls to zero. Textures load lazily through loadToGL. Resource and text
 * bitmaps are decoded on a background executor and uploaded once their future is done.
 * Render-to-texture kinds queue themselves per GL thread and are drawn into a framebuffer only
 * when that thread calls renderTextures. GL handles are kept per thread, and deleting another
 * thread's handles is posted to that thread as a task; masked textures chain both paths by
 * rendering two parts, reading the pixels back and uploading them.
 */
package ru.elvetec.gamelib

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import java.io.File
import java.io.FileOutputStream
import java.nio.IntBuffer
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.math.pow
import kotlin.math.roundToInt

class TexturesCash(val myRenderer: MyRenderer) {
    /**
     * Per GL thread queues of render-to-texture jobs, keyed by thread id; filled by
     * addTextureLoadTask and drained only by renderTextures on the same thread.
     */
    var texturesToRender=ConcurrentHashMap<Long,ArrayList<TextureRendered>>()

    /**
     * The list is created outside the lock, and adding is locked on the list so renderTextures can
     * drain it meanwhile. A texture already queued is not added twice, so several redraw requests
     * before the next renderTextures cost one render.
     */
    fun addTextureLoadTask(texture: TextureRendered,threadId:Long) {
         val list = texturesToRender[threadId] ?: run {
             val arr = ArrayList<TextureRendered>()
             texturesToRender[threadId] = arr
             arr
         }
         synchronized(list) {
             if (!list.contains(texture)) {
                 list.add(texture)
             }
         }
    }

    /**
     * Keyed by each texture's toString, with values shared among callers and counted by usage;
     * entries leave only through Texture.remove when usage drops to zero.
     */
    var cash = HashMap<String, Texture>()


    /**
     * Builds a fresh TextureFromRes just to compute its key; if that key is cached, the fresh one
     * is dropped before it ever loads, since loading starts only in loadToGL. Each call adds one
     * to usage, so each call needs a matching remove.
     */
    fun getTexture(
        resId: Int,
        minFilter: Int = GLES20.GL_LINEAR,
        magFilter: Int = GLES20.GL_LINEAR,
        inSampleSize: Int =myRenderer.myApplication.defInSampleSize,
        wraps: Int = GLES20.GL_REPEAT,
        wrapt: Int = GLES20.GL_REPEAT
    ): Texture {
        val tex= TextureFromRes(
            resId,
            minFilter,
            magFilter,
            inSampleSize, wraps, wrapt

        )
        val texInCash = cash[tex.toString()]

        val texOut =
            if (texInCash != null) texInCash else {
                cash[tex.toString()] = tex
                tex
            }
        texOut.usage++
        return texOut

    }
    /**
     * The text's width-to-height ratio from getProporcii is rounded up to a power of two for the
     * bitmap, e.g. a ratio of 2.5 gives a bitmap ratio of 4. The key covers text, colour, height
     * and drawing options, so the same label requested twice shares one texture.
     */
    fun getTextureFromString(string: String,
                             h: Int=myRenderer.fontSize,
                             color:Int= Color.WHITE,
                             interval: Float=0f,
                             paintFlags: Int?=null,
                             blurFlag: Boolean= true):Texture{
        val stringProporcii= MyRenderer.getProporcii(string, h, interval)
        val bitmapProporcii= calculateBitmapProporcii(stringProporcii)
        val tex=TextureFromString(string,color,h,bitmapProporcii,stringProporcii,interval,paintFlags,blurFlag)
        val texInCash = cash[tex.toString()]

        val texOut =
            if (texInCash != null) texInCash else {
                cash[tex.toString()] = tex
                tex
            }
        texOut.usage++
        return texOut
    }

    fun getTextureMasked(
        texture: Int,
        mask: Int,
        minFilter: Int = GLES20.GL_LINEAR,
        magFilter: Int = GLES20.GL_LINEAR,
        wraps: Int = GLES20.GL_REPEAT,
        wrapt: Int = GLES20.GL_REPEAT
    ): Texture {
        // Both parts go through getTexture, so their usage counts rise on every call. When the
        // masked texture is already cached, the new copy is dropped and so are its parts' counts.
        var tex: Texture = TextureMasked2(
            getTexture(texture),
            getTexture(mask),
            minFilter,
            magFilter, wraps, wrapt
        )
        val texInCash=cash[tex.toString()]
        tex=if(texInCash!=null){
            (tex as TextureMasked2).main.remove()
            tex.mask.remove()
            texInCash
        }else{
            cash[tex.toString()]=tex
            tex
        }
        tex.usage++
        return tex

    }

    /**
     * Runs the render jobs queued for the calling thread, so it must be called on a thread with a
     * current GL context. The count is taken before the lock and that many jobs are taken from the
     * head, so jobs queued during the loop wait for the next call. Each job is removed before it
     * runs; if one throws, that job is lost, the loop stops and the rest stay queued.
     */
    fun renderTextures() {
        val listOfTextures= texturesToRender[Thread.currentThread().id]
        listOfTextures?.let {
            if (listOfTextures.isEmpty()) return
            // Winding is switched to clockwise for the framebuffer renders and set back to
            // counter-clockwise afterwards, even when a job throws.
            GLES20.glFrontFace(GLES20.GL_CW)
            val size = listOfTextures.size
            try {
                synchronized(listOfTextures) {
                    for (i in 0 until size) {
                        listOfTextures.removeAt(0).loadToGLESFutureTask.run()
                    }
                }
            } catch ( e: Throwable) {
                e.printStackTrace()
            }
            GLES20.glFrontFace(GLES20.GL_CCW)
        }

    }

    /**
     * Base of every cached texture: holds filters and wrap modes, the pixel size set at upload,
     * the cached key string and the usage count. Subclasses supply loadToGL and toString, and the
     * key must be equal for textures that are meant to be shared.
     */
    abstract inner class Texture(
        val minFilter: Int = GLES20.GL_LINEAR,
        val magFilter: Int = GLES20.GL_LINEAR,
        var wraps: Int,
        var wrapt: Int
    ) : GLESIntArray() {


    public var sizeX: Int = 0
    public var sizeY: Int = 0

        /**
         * Holds the toString key once it is built, so later changes to fields no longer alter the
         * key.
         */
        var _string: String? = null
    var usage: Int = 0


        /**
         * Returns a one-slot array with a new texture name; FBORenderer overrides this to return
         * three handles.
         */
        open fun createGLESTexture(): IntArray {
            val mTextureDataHandle = IntArray(1) { _ -> -2 }
            GLES20.glGenTextures(1, mTextureDataHandle, 0)
            println("TTT glGenTextures ${mTextureDataHandle[0]} thread =${Thread.currentThread().id}")
            return mTextureDataHandle
        }

        open fun getGLESTexture(): Int? = getValue()?.let { it[0] }

        /**
         * Returns null for an already recycled bitmap or when the upload fails. On failure the
         * freshly generated name is deleted and the error goes to myAnalitics.e, so the name does
         * not stay allocated.
         */
        fun loadBitmap(bitmap: Bitmap, recicleBitmap: Boolean): IntArray? {
            if (!bitmap.isRecycled) {
                val mTextureDataHandle = createGLESTexture()
                if (loadBitmapToGLESTexture(bitmap, recicleBitmap, mTextureDataHandle[0])) {
                    return mTextureDataHandle
                } else {
                    myRenderer.myApplication.myAnalitics.e(Throwable("loadBitmapToGLESTexture failed"))
                    GLES20.glDeleteTextures(1, mTextureDataHandle, 0)
                }
            }
            return null
        }

        /**
         * Synchronized on the texture, so two threads cannot interleave setting sizeX/sizeY and
         * uploading. The size is set from the bitmap before the upload, so it holds the bitmap
         * size even when the upload returns false.
         */
        @Synchronized
        fun loadBitmapToGLESTexture(
            bitmap: Bitmap,
            recicleBitmap: Boolean,
            targetGLESTexture: Int
        ): Boolean {
            try {
                if (!bitmap.isRecycled) {
                    sizeX = bitmap.width
                    sizeY = bitmap.height
                    return TextureHelper.loadTexture(
                        targetGLESTexture,
                        bitmap,
                        minFilter,
                        magFilter,
                        recicleBitmap,
                        wraps, wrapt
                    )
                }
            } catch (exception: ExecutionException) {
                exception.printStackTrace()
            } catch (exception: InterruptedException) {
                exception.printStackTrace()
            }
            return false
        }

        /**
         * Handles made on another thread belong to that thread's context, so their deletion is
         * posted there through addGLESTask, while the current thread's handles are deleted at
         * once. Local state is cleared right away in both cases, so the texture counts as unloaded
         * before the posted deletions run.
         */
        override fun recycleGLES() {
            for (threadId in intCash.keys) {
                val handles = intCash[threadId]
                if (Thread.currentThread().id != threadId) {
                    // textures of another GL thread are deleted on that thread
                    myRenderer.addGLESTask(FutureTask {
                        println("Remove Texture ${handles!![0]} FutureTask in thread$threadId")
                        GLES20.glDeleteTextures(1, handles, 0)
                    }, threadId)
                    continue
                }
                handles?.let { GLES20.glDeleteTextures(1, it, 0) }

            }
            intCash.clear()
            loadedThreadId = null
            intArray = null
        }

        /**
         * Undoes one usage increment from the get methods. At zero or below the GL names are freed
         * and the key leaves cash, so a later request builds and loads a new texture.
         */
        open fun remove() {
            usage--
            if (usage <= 0) {
                recycleGLES()
                cash.remove(toString())
            }
        }

    }

    /**
     * A texture whose content is drawn into its own framebuffer from a list of nodes; it never
     * uploads a bitmap and gets its handles only when renderTextures runs its job. Each read of
     * the handle may queue a redraw, depending on redrawType.
     */
    open inner class TextureRendered(
        nodes: ArrayList<Node>,
        program: AnyProgram?,
        color: FloatArray,
        minFilter: Int,
        magFilter: Int,
        width: Int,
        height: Int,
        wraps: Int,
        wrapt: Int,
        depthTest: Boolean,
        viewProjectionControl: ViewProjectionControl =ViewProjectionControl()
    ) : FBORenderer(
        nodes,
        program,
    color, width, height,
        minFilter, magFilter, wraps, wrapt,
       myRenderer,viewProjectionControl,
        depthTest

    ) {

        open var redrawType: RedrawType =RedrawType.quality10fps

        /**
         * Queues this texture for the given thread; the draw happens at that thread's next
         * renderTextures.
         */
        open fun redraw(threadId:Long){
            addTextureLoadTask(this,threadId)
        }
        /**
         * Returns null, so no handle is set here; handles are published by renderToTexturefun
         * after a successful draw.
         */
        override fun loadToGL(): IntArray? {
            redraw(Thread.currentThread().id)
            return null
        }

        /**
         * Redraw is random: with chanceIn30 = int(quality*20+10) the test 30-chanceIn30 < random*30
         * passes with probability chanceIn30/30. Quality 0 gives 10/30, so about 10 redraws at 30
         * calls per second. Quality 0.5 gives 20/30, and quality 1 gives nearly every call.
         */
        override fun getGLESTexture(): Int? {
            val quality=myRenderer. renderSpeedControl.quality
            // the lower the render quality, the less often the texture is redrawn
            when(redrawType){
                RedrawType.eachFrame->redraw(Thread.currentThread().id)
                RedrawType.quality10fps->{
                    val chanceIn30= ((quality*20+10).toInt())
                    if(30-chanceIn30< Math.random()*30)
                        redraw(Thread.currentThread().id)
                }
                // With chanceIn30 = int(quality*29+1), quality 0 gives a 1/30 chance, about one
                // redraw per second at 30 calls per second. Quality 1 gives 30/30.
                RedrawType.quality1fps->{
                    val chanceIn30= ((quality*29+1).toInt())
                    if(30-chanceIn30< Math.random()*30)
                        redraw(Thread.currentThread().id)
                }
                else -> {}
            }
            // Returns the existing handle even when a redraw was just queued, so callers see the
            // previous frame until the queue is run.
            return super.getGLESTexture()
        }

        /**
         * color is a FloatArray, whose toString names the array instance, so two renderers share a
         * key only when they get the same colour array object.
         */
        override fun toString(): String {
            return _string?.let { return it } ?: run {
                _string = "" + nodes + program + color + minFilter + magFilter +
                        width + height + wraps + wrapt
                _string!!
            }

        }

    }

    /**
     * Render-to-texture that also reads each successful draw back into a bitmap and hands it to
     * bitmapReadyFunction. The bitmap is kept across runs as a PNG in the app files directory,
     * named after the nodes' hash.
     */
    open inner class TextureRendered2Bitmap(
        nodes: ArrayList<Node>,
        program: AnyProgram?,
        color: FloatArray,
        minFilter: Int,
        magFilter: Int,
        width: Int,
        height: Int,
        wraps: Int,
        wrapt: Int,
        depthTest: Boolean,
        viewProjectionControl: ViewProjectionControl =ViewProjectionControl()
    ) : TextureRendered(
        nodes,
        program,
        color,
        minFilter,
        magFilter,
        width, height, wraps, wrapt, depthTest,viewProjectionControl
    ) {

        /**
         * The last frame read back; it is reused as the target of the next read while it is not
         * recycled.
         */
        var _bitmap: Bitmap?=null
        /**
         * True when _bitmap came from storage, which makes remove skip writing it back.
         */
        var cashed=false

        /**
         * Runs inside renderToTexturefun while the framebuffer is bound, so the read-back sees
         * what was just drawn. A failed draw leaves _bitmap untouched and does not call the
         * callback.
         */
        override fun drawNodes(): Boolean {
            val result = super.drawNodes()
            if(!result) return result
            _bitmap=_bitmap?.let {bm->
                if(!bm.isRecycled){
                    saveFrame2Bitmap(this,bitmap=bm)
                }else{
                    saveFrame2Bitmap(this)
                }
            }?:run{
                saveFrame2Bitmap(this)
            }

            _bitmap?.let {
                bitmapReadyFunction?.invoke(it)
            }
            return true
        }
        var bitmapReadyFunction: ((bitmap: Bitmap) -> Unit)? = null

        /**
         * Computed at construction from toString, so it depends only on the nodes: "ri", then the
         * hash of the joined node strings, then ".png".
         */
        val filename=toString()+".png"

        /**
         * Tries in order: drop a recycled bitmap, then load the stored file. Only when both fail
         * does it queue a redraw on the calling thread and return null, and callers poll again
         * later, as TextureMasked2.loadToGL does.
         */
        val bitmap: Bitmap?
            get() {


                if(_bitmap!=null){
                    if(_bitmap?.isRecycled==true){
                        _bitmap=null
                    }
                }

                if(_bitmap==null){

                  _bitmap=  myRenderer.myApplication.bitmapMetods.getBitmapFromFile(filename,width,height)
                    if( _bitmap!=null) cashed=true

                    println("TTT _bitmap load fromStorage = ${filename} = ${_bitmap} ")

                }
                if(_bitmap==null){
                    redraw(Thread.currentThread().id)
                    return null
                }

                return _bitmap!!
            }

        /**
         * super.remove is FBORenderer.remove, which frees only the framebuffer objects and does
         * not change usage or cash. Saving and recycling run together on another thread, so the
         * bitmap is written before it is recycled; a bitmap loaded from storage is not written
         * again.
         */
        override fun remove() {
            super.remove()
            MyThreads.runItParallelThread{
                if(!cashed){
                    saveBitmapInStorage()
                }
              if(_bitmap!=null)  _bitmap?.recycle()
                _bitmap=null
                println("TTT _bitmap recycle = ${ filename}")

            }

        }

        /**
         * Overwrites filesDir/filename with a PNG at quality 100; with no bitmap the file is still
         * created, left empty.
         */
        fun saveBitmapInStorage(){
            println("TTT _bitmap save to Storage = ${ filename}")

            val file = File(myRenderer.myApplication.filesDir.toString()+"/"+filename);
            FileOutputStream(file).use {
                _bitmap?.compress(Bitmap.CompressFormat.PNG,100,     it);
            }

        }

        /**
         * The key depends only on the nodes, not on program, colour, size or filters, so two
         * renderers of the same nodes share one cache entry and one file.
         */
        override fun toString(): String {
            _string?:run{
                _string = "ri${nodes.joinToString("|").hashCode()}"
            }
            return _string!!
        }

    }

    /**
     * Render-to-texture that reads every draw, failed or not, into one reused IntBuffer of
     * width*height pixels and passes it to action; each draw overwrites the buffer.
     */
    open inner class TextureRendered2Buffer(
        nodes: ArrayList<Node>,
        program: AnyProgram?,
        color: FloatArray,
        minFilter: Int,
        magFilter: Int,
        width: Int,
        height: Int,
        wraps: Int,
        wrapt: Int,
        depthTest: Boolean,
        viewProjectionControl: ViewProjectionControl =ViewProjectionControl()
    ) : TextureRendered(
        nodes,
        program,
        color,
        minFilter,
        magFilter,
        width, height, wraps, wrapt, depthTest,viewProjectionControl
    ) {

        /**
         * One Int per pixel, matching a glReadPixels read of RGBA bytes.
         */
        val buffer = IntBuffer.allocate(width * height)
        var action: (buffer: IntBuffer) -> Unit = { }

        override fun drawNodes(): Boolean {
            val result = super.drawNodes()
            saveFrame2Buffer(this, buffer)
            action(buffer)
            return result
        }

        override fun remove() {
            super.remove()
        }
    }

    /**
     * Uploads a bitmap the caller already holds, passing recicleBitmap on to the upload; the key
     * combines the bitmap's string form with the filters and wrap modes.
     */
    open inner class TextureFromBitmap(
       val  bitmap: Bitmap,
        var recicleBitmap: Boolean=false,
 minFilter: Int = GLES20.GL_LINEAR,
 magFilter: Int = GLES20.GL_LINEAR,
 wraps: Int = GLES20.GL_REPEAT,
 wrapt: Int = GLES20.GL_REPEAT
 ) : Texture(minFilter, magFilter, wraps, wrapt) {

    override fun loadToGL(): IntArray?{
        return loadBitmap(bitmap,recicleBitmap)
    }

    override fun toString(): String {
        return _string?.let { return it } ?: run {
            _string = "" +
                    bitmap.toString()+
                    minFilter+magFilter+wraps+wrapt
            _string!!
        }
    }

}

    /**
     * A bitmap produced asynchronously by a future from futureMaker; loadToGL returns null until
     * the future is done and then uploads its result.
     */
    open inner class TextureFromFutureBitmap(
        var futureMaker:  ()->Future<Bitmap?>,
         minFilter: Int = GLES20.GL_LINEAR,
         magFilter: Int = GLES20.GL_LINEAR,
         wraps: Int = GLES20.GL_REPEAT,
         wrapt: Int = GLES20.GL_REPEAT,
        val recicleBitmap: Boolean=true
    ) : Texture(minFilter, magFilter, wraps, wrapt) {

       var future:Future<Bitmap?>?=null

        /**
         * Keeps a pending future, and a finished one whose bitmap is not recycled. Otherwise, with
         * no future yet, a null result or a recycled bitmap, it starts a new one. If the upload
         * recycles the bitmap (recicleBitmap defaults to true here), a later load therefore
         * decodes again.
         */
        fun createFutureIfNeed(){
                future?.let {if(!it.isDone) return }
            future?.get()?.let {if(!it.isRecycled) return  }
            future=futureMaker()
        }


        /**
         * Does not block: while the future runs it returns null and the caller must ask again. A
         * done future with a null bitmap also gives null, and the next call starts a new future.
         */
        override fun loadToGL(): IntArray?{
            createFutureIfNeed()
            if(future?.isDone == true){
              return  future?.get()?.let {
                    return  loadBitmap(it,recicleBitmap)
                }
            }
            return null
        }

        /**
         * The key uses the string form of the futureMaker lambda itself.
         */
        override fun toString(): String {
            return _string?.let { return it } ?:

            run {
                _string = "" +
                        futureMaker.toString() +
                        minFilter + magFilter + wraps + wrapt
                _string!!
            }
        }

    }


    /**
     * Decodes a resource at the given sample size on MyThreads.multyThreadTextureLoader, starting
     * only when createFutureIfNeed calls the lambda.
     */
    inner class TextureFromRes(
        var resId: Int,
         minFilter: Int,
         magFilter: Int,
        val inSampleSize: Int =myRenderer.myApplication.defInSampleSize,
         wraps: Int,
         wrapt: Int
     ) : TextureFromFutureBitmap(
        {
            MyThreads.multyThreadTextureLoader.submit(
                Callable{
                myRenderer.myApplication.bitmapMetods.getBitmapForGLES(resId, inSampleSize)
            })
           },
        minFilter = minFilter,
             magFilter = magFilter,
             wraps =wraps,
             wrapt =wrapt) {


            // hashCode follows the key string, so textures with equal keys hash alike.
            override fun hashCode(): Int {
                return toString().hashCode()
            }
        override fun toString(): String {
            return _string?.let { return it } ?: run {
                _string = "" + resId + minFilter + magFilter + inSampleSize + wraps + wrapt
                _string!!
            }
        }

    }//inner class


    /**
     * Renders text into a bitmap on the loader executor and samples it with GL_NEAREST.
     * bitmapProporcii is the power-of-two width-to-height ratio of the bitmap; stringProporcii is
     * the ratio of the text itself.
     */
    inner class TextureFromString(
        var text: String,
         var color: Int,
         var h: Int,
       val  bitmapProporcii: Int,
       val  stringProporcii: Float,
        val interval: Float=0f,
        val paintFlags: Int?=null,
        val blurFlag: Boolean= true):
        TextureFromFutureBitmap({
            MyThreads.multyThreadTextureLoader.submit(Callable {
                MyRenderer.generateBitmap(
                    text,
                    color,
                    h,
                    bitmapProporcii,
                    Bitmap.Config.ARGB_8888,
                    interval,
                    paintFlags,
                    blurFlag
                )
            })
        },minFilter= GLES20.GL_NEAREST, magFilter = GLES20.GL_NEAREST){

        // Finds x and y scales that keep the bitmap's aspect inside an area sizeX of the screen
        // width by sizeY of its height. If the area is wider than the bitmap, width shrinks: area
        // ratio 4, bitmap 2, preScale 1 gives (0.5, 1). Otherwise height is cut to keep the ratio,
        // and width may grow by up to bitmapRatio/stringProporcii: area 1, bitmap 4, text 3 give
        // minScale min(4, 1.33) = 1.33 and a result of (1.33, 0.33).
        fun calculateScaleXYNoVPM(sizeX: Float, sizeY: Float, preScale: Float): Pair<Float, Float> {
            val screenProporcii = myRenderer.width * sizeX / (myRenderer.height * sizeY)
            val bitmapRatio = bitmapProporcii.toFloat()
            val stringProportional =
                bitmapRatio / stringProporcii

            val scaleWidth: Float;
            val scaleHeight: Float;
            if (screenProporcii > bitmapRatio) {
                scaleWidth = bitmapRatio / screenProporcii * preScale;
                scaleHeight = preScale;
            } else {
                val defaultDeform =
                    screenProporcii / bitmapRatio;
                val minScale = Math.min(1f / defaultDeform, stringProportional)
                scaleWidth = preScale * minScale;
                scaleHeight = preScale * defaultDeform * minScale;
            }
            return Pair(scaleWidth, scaleHeight)
        }
        // The same fit as calculateScaleXYNoVPM, but the aspect comes from sizeX/sizeY alone and
        // results are in units of sizeX*preScale and sizeY*preScale: sizeX 2, sizeY 1, bitmap
        // ratio 1 and preScale 1 give (1, 1).
        fun calculateScaleXYWithVPM(sizeX: Float, sizeY: Float, preScale: Float): Pair<Float, Float> {
            val screenProporcii = sizeX / sizeY
            val bitmapRatio = bitmapProporcii.toFloat()
            val stringProportional =
                bitmapRatio / stringProporcii
            val width = sizeX * preScale
            val height = preScale * sizeY

            val scaleWidth: Float;
            val scaleHeight: Float;
            if (screenProporcii > bitmapRatio) {
                scaleWidth = bitmapRatio / screenProporcii * width;
                scaleHeight = height;
            } else {
                val defaultDeform =
                    screenProporcii / bitmapRatio;
                val minScale = Math.min(1f / defaultDeform, stringProportional)
                scaleWidth = width * minScale;
                scaleHeight = height * defaultDeform * minScale;
            }
            return Pair(scaleWidth, scaleHeight)
        }
        override fun toString(): String {
            return _string?.let { return it } ?: run {
                _string = "" +
                        text + color +h+color+bitmapProporcii+stringProporcii+
                        interval+paintFlags+blurFlag+
                        magFilter+wraps+wrapt
                _string!!
            }
        }
    }

    /**
     * Mixes a main texture with a mask by drawing one node with programMixTextures into a
     * framebuffer, reading it back into a bitmap and uploading that bitmap as this texture. It
     * holds one usage on each part until it is released.
     */
    open inner class TextureMasked2(
      val  main:Texture,
     val   mask:Texture,
         minFilter: Int = GLES20.GL_LINEAR,
         magFilter: Int = GLES20.GL_LINEAR,
         wraps: Int = GLES20.GL_REPEAT,
        wrapt: Int = GLES20.GL_REPEAT
    ) : Texture(minFilter, magFilter, wraps, wrapt) {

        /**
         * Takes both parts from getTexture, so each part's usage rises by one here.
         */
        constructor(
            mainRes: Int,
            maskRes: Int,
            minFilter: Int = GLES20.GL_LINEAR,
            magFilter: Int = GLES20.GL_LINEAR,
            wraps: Int = GLES20.GL_REPEAT,
            wrapt: Int = GLES20.GL_REPEAT
        ) : this(
            this@TexturesCash.getTexture(mainRes),
            this@TexturesCash.getTexture(maskRes),
            minFilter,
            magFilter, wraps, wrapt
        )


        /**
         * Created once both parts have GL handles, and kept until remove.
         */
        var textureRendered2Bitmap: TextureRendered2Bitmap?=null


        /**
         * Loading takes several calls. The first call after both parts load builds the renderer,
         * and its bitmap getter queues a render when nothing is stored. renderTextures then draws
         * and reads the pixels back, and a later call uploads the bitmap; until then it returns
         * null. The size is copied from main, so the mix has main's pixel size.
         */
        override fun loadToGL(): IntArray? {
            if(textureRendered2Bitmap==null&&main.getGLESTexture()!=null&&mask.getGLESTexture()!=null) {
                sizeX=main.sizeX
                sizeY=main.sizeY
                val nodes = arrayListOf<Node>(Node(
                    myRenderer.plane,
                    0,
                    main, 0f, 0f, 0f, 2f,     -2f, 2.0f, 0f, 0f, 0f
                ).putExtra(Node.ExtraValues.ExtraTextures,arrayOf(mask)))
                val program = myRenderer.programMixTextures
                // A transparent clear colour, so the framebuffer starts fully transparent before
                // the mix is drawn.
                val color=floatArrayOf(0f,0f,0f,0f)
                 textureRendered2Bitmap = TextureRendered2Bitmap(
                    nodes,
                    program,
                    color,
                    minFilter,
                    magFilter,
                    sizeX, sizeY,
                    wraps,
                    wrapt,
                    false
                )
            }
          // The mixed bitmap belongs to textureRendered2Bitmap, which saves and recycles it in
          // remove(), so it is not recycled here.
          return  textureRendered2Bitmap?.bitmap?.let {
                loadBitmap(
                    it,
                    false
                )
            }
        }

        /**
         * Also releases the intermediate renderer that produced the mixed bitmap, and the parts
         * once the last user has released this texture.
         */
        override fun remove() {
            super.remove()
            if (usage == 0) { main.remove(); mask.remove() }
            // The renderer is released on every call, even while usage stays above zero; a later
            // loadToGL builds a new one.
            textureRendered2Bitmap?.remove()
            textureRendered2Bitmap=null

        }

        override fun toString(): String {
            return _string?.let { return it } ?: run {
                _string =
                    ("textureMain=" + main) + ("mask=" + mask + "  ") +
                            minFilter + magFilter  + wraps+ wrapt
                _string!!
            }
        }

    }


    /**
     * Reads texture.sizeX by sizeY pixels from the lower-left corner of the currently bound
     * framebuffer as RGBA bytes and copies them into the bitmap, so callers must have the target
     * framebuffer bound. With the defaults, a new buffer and ARGB_8888 bitmap are allocated on
     * every call; a passed buffer must hold sizeX*sizeY ints.
     */
    public fun saveFrame2Bitmap(texture:Texture,  mPixelBuf:IntBuffer=IntBuffer.allocate(texture.sizeY*texture.sizeX),
                                bitmap:Bitmap=Bitmap.createBitmap(texture.sizeX, texture.sizeY, Bitmap.Config.ARGB_8888)): Bitmap {
        mPixelBuf.rewind()
        GLES20.glReadPixels(
            0,
            0,
            texture.sizeX,
            texture.sizeY,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            mPixelBuf
        )
        // copyPixelsFromBuffer reads from the buffer's position, so it must start at zero.
        mPixelBuf.rewind()
        bitmap.copyPixelsFromBuffer(mPixelBuf)
        return bitmap
    }

    /**
     * The same read as saveFrame2Bitmap without the bitmap copy; the buffer comes back rewound for
     * the caller to read from the start.
     */
    public fun saveFrame2Buffer(texture:Texture,  mPixelBuf:IntBuffer=IntBuffer.allocate(texture.sizeY*texture.sizeX)
                               ): IntBuffer {
        mPixelBuf.rewind()
        GLES20.glReadPixels(
            0,
            0,
            texture.sizeX,
            texture.sizeY,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            mPixelBuf
        )
        mPixelBuf.rewind()

        return mPixelBuf
    }

        companion object{
        /**
         * Returns the smallest power of two from 1 to 4096 strictly above the ratio: 2.5 gives 4,
         * exactly 4 gives 8 and 0.5 gives 1. A ratio of 4096 or more falls through to 1.
         */
        fun calculateBitmapProporcii(text: String, h: Int): Int {
            val prop=MyRenderer.getProporcii(text, h)
            for (i in 0..12) {
                val powerOfTwo = 2.0.pow(i.toDouble()).roundToInt()
                if (prop < powerOfTwo) return powerOfTwo
            }
            return 1;
        }

            /**
             * The same rounding for a ratio that was already measured.
             */
            public fun calculateBitmapProporcii(stringProporcii: Float): Int {
                for (i in 0..12) {
                    val powerOfTwo = 2.0.pow(i.toDouble()).roundToInt()
                    if (stringProporcii < powerOfTwo) return powerOfTwo
                }
                return 1;
            }
        }

/**
 * Base for render-to-texture: owns a framebuffer with a colour texture and an optional 16-bit
 * depth buffer, built by emptyBuffers.loadToGL. renderToTexturefun sets the viewport, binds and
 * clears the framebuffer, draws the nodes and unbinds, and only after a clean run do these handles
 * become this texture's handles.
 */
abstract inner class FBORenderer(
    var nodes: ArrayList<Node>,
    var program: AnyProgram?,
    val color: FloatArray,
   val width: Int, val height: Int,
    minFilter: Int, magFilter: Int, wraps: Int, wrapt: Int,
val myRenderer: MyRenderer,
    val viewProjectionControl: ViewProjectionControl = ViewProjectionControl(),
    var depthTest: Boolean=true,
    var  clearColor: Boolean=true
) : Texture(minFilter, magFilter, wraps, wrapt) {

/**
 * Sets inverseTopButtom on every renderer's view projection, including a control object passed in
 * by the caller.
 */
init{
    viewProjectionControl.inverseTopButtom=true

}


    /**
     * The clear colour active before activate, restored by deactivate.
     */
    var defColor=floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * Must be paired with deactivate, which unbinds the framebuffer and restores the saved clear
     * colour. With clearColor false the colour texture keeps its previous contents, so a render
     * can draw over the last frame.
     */
    fun activate() {
               // Index 1 of the emptyBuffers handles is the framebuffer.
               GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, emptyBuffers.getValue()!![1])
        defColor= myRenderer.clearColorCurrent
        myRenderer.setClearColor(color)

        if (depthTest&&clearColor) {
            GLES20.glClear(
                GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT
            );
        } else {
            if(clearColor)GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        if(depthTest)GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)


    }
    public fun backViewPort(){
        GLES20.glViewport(0, 0, myRenderer.width, myRenderer.height)
    }

    // [0] texture, [1] framebuffer, [2] depth renderbuffer
    override fun createGLESTexture(): IntArray {
        // Slots start at -1, so recycleGLES can skip a renderbuffer that was never made when
        // depthTest is false.
        val mTextureDataHandle = IntArray(3) { _ -> -1 }


        GLES20.glGenFramebuffers(1, mTextureDataHandle, 1)
        GLES20.glBindFramebuffer(
            GLES20.GL_FRAMEBUFFER,
            mTextureDataHandle[1]
        )

        // The texture gets storage of width by height but no pixels (null data); sizeX/sizeY
        // follow it, so pixel reads cover the whole image.
        GLES20.glGenTextures(1, mTextureDataHandle, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle[0])
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
            height, 0, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, null
        )
        sizeX = width
        sizeY = height
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            wraps
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            wrapt
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            magFilter
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            minFilter
        )
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            mTextureDataHandle[0],
            0
        )
        if (depthTest) {
            GLES20.glGenRenderbuffers(1, mTextureDataHandle, 2)
            GLES20.glBindRenderbuffer(
                GLES20.GL_RENDERBUFFER,
                mTextureDataHandle[2]
            )
            GLES20.glRenderbufferStorage(
                GLES20.GL_RENDERBUFFER,
                GLES20.GL_DEPTH_COMPONENT16,
                width, height
            )
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0)
            GLES20.glFramebufferRenderbuffer(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER,
                mTextureDataHandle[2]
            )
        }
        // Unbinds both, so later drawing goes to the screen and the active texture unit is not
        // left bound to this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return mTextureDataHandle
    }


    /**
     * Errors are checked before unbinding, so the result covers the whole render. Drawing fills
     * only level 0, so mipmap levels are rebuilt here when minFilter needs them.
     */
    open fun deactivate(): Boolean {
        var result = TextureHelper.check_GL_ERRORS(myRenderer.myApplication)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        myRenderer.setClearColor(defColor)
        if (TextureHelper.isMipmapFilter(minFilter)) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, emptyBuffers.intArray!![0]);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        return result
    }

    /**
     * A node's Program extra overrides the renderer's program. A pending GL error, a missing
     * program or a failed drawNode makes the result false but does not stop later nodes from
     * drawing.
     */
    open fun drawNodes(): Boolean {
        var programNow = program

        var result = true
        for (node in nodes) {
            programNow=node.getExtra(Node.ExtraValues.Program) as? AnyProgram?:program
            if (!TextureHelper.check_GL_ERRORS(myRenderer.myApplication)) {
                result = false
            }
            if (programNow==null||!programNow.drawNode(node,viewProjectionControl))result = false
        }
        return result
    }
    fun setViewPort() {
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Holds the three framebuffer handles apart from the texture's own intArray, so they exist
     * even while no render has succeeded.
     */
    val emptyBuffers=object: GLESIntArray() {
            override fun loadToGL(): IntArray? {
                return createGLESTexture()
            }
        // Deletes all three objects, slots 1 and 2 only when not negative, since slot 2 stays -1
        // without a depth buffer. Another thread's handles are deleted on that thread, as in
        // Texture.recycleGLES.
        override fun recycleGLES() {
            for (threadId in intCash.keys) {
                val handles = intCash[threadId]!!
                if (Thread.currentThread().id != threadId) {
                    myRenderer.addGLESTask(FutureTask {
                        println("Remove Texture ${handles[0]} FutureTask in thread$threadId")
                        GLES20.glDeleteTextures(1, handles, 0)
                        if(handles[1]>=0)  GLES20.glDeleteFramebuffers(1, handles, 1)
                        if(handles[2]>=0)  GLES20.glDeleteRenderbuffers(1, handles, 2)
                    }, threadId)
                    continue
                }
                GLES20.glDeleteTextures(1, handles, 0)
                if(handles[1]>=0)  GLES20.glDeleteFramebuffers(1, handles, 1)
                if(handles[2]>=0)  GLES20.glDeleteRenderbuffers(1, handles, 2)

            }
            intCash.clear()
            loadedThreadId = null
            intArray = null
        }
        }

    /**
     * The job queued in texturesToRender; it calls whatever renderToTexturefun holds at run time,
     * so replacing that lambda changes later jobs as well.
     */
    val loadToGLESFutureTask=Runnable { renderToTexturefun() }

    /**
     * On success the texture takes over the emptyBuffers handles and the calling thread id, so
     * getGLESTexture then returns the colour texture at index 0. On failure the handles are not
     * replaced. The viewport is restored to the full screen at the end either way.
     */
    var  renderToTexturefun: ()->Boolean={
        setViewPort()
        TextureHelper.check_GL_ERRORS(myRenderer.myApplication)
        activate()
        myRenderer.currentProgram?.disableProgram(myRenderer)
        var result = drawNodes()
        if (!deactivate()) {
            result = false
        }
        if (result) {
            loadedThreadId = Thread.currentThread().id
            intArray = emptyBuffers.intArray
        }
        backViewPort()
        result
    }


    /**
     * Frees only the framebuffer objects; usage and the cash entry are left alone, unlike
     * Texture.remove.
     */
    override fun  remove() {
        emptyBuffers.recycleGLES()
    }

    /**
     * Returns null: a renderer gets handles only by rendering, never from loadToGL.
     */
    override fun  loadToGL(): IntArray?{
       return  null
    }

}


}
