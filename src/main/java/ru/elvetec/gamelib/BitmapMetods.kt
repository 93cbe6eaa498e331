/*
 * Decodes Android resources and files from filesDir into Bitmaps and keeps them in bitmapsCash
 * behind SoftReferences. The garbage collector may clear these, so each lookup re-checks for null
 * or recycled bitmaps before reusing one. Scaled variants come from a cached source decode through
 * Bitmap.createScaledBitmap and are cached under their own key. Decoding retries after
 * OutOfMemoryError with a larger inSampleSize, giving up resolution to save memory.
 * getBitmapForGLES skips the cache and accepts only dimensions listed in availableSizes.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.lang.ref.SoftReference

class BitmapMetods(val myApplication: MyApplication) {
    companion object {
        fun createBitmap(w: Int, h: Int, config: Bitmap.Config): Bitmap? {
            // Zero in either dimension returns null. Any Throwable from Bitmap.createBitmap, such
            // as OutOfMemoryError or IllegalArgumentException for a negative size, is printed and
            // also yields null.
            if (w == 0 || h == 0)
                return null

            return try {
                Bitmap.createBitmap(w, h, config)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }
    }

    // Keys: "<source>|" for the decoded source, "<source>|<width>|<height>" for scaled copies.
    val bitmapsCash: HashMap<String, SoftReference<Bitmap>> = HashMap()
    fun getBitmap(context: Context, resId: Int): Bitmap {
        var bitmap: Bitmap? = null
        try {
            // Keyed by the bare id, unlike the "id|" key in the scaled getBitmap, so one resource
            // can be cached twice: once as RGB_565 here and once as ARGB_8888 there.
            bitmap = bitmapsCash[resId.toString()]?.get()
            if (bitmap == null || bitmap.isRecycled) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565
                bitmap = BitmapFactory.decodeResource(context.resources, resId, options)
                bitmapsCash[resId.toString()] = SoftReference(bitmap)
            }

        } catch (e: Exception) {
            myApplication.myAnalitics.e(e, "getBitmap")
        }
        // If nothing was decoded, the non-null assertion throws NullPointerException to the
        // caller.
        return bitmap!!
    }

    fun getBitmapForGLES(resId: Int, inSampleSize: Int): Bitmap? {
        var bitmap: Bitmap? = null
        var inSampleSizeCopy: Int = inSampleSize
        // Each OutOfMemoryError doubles the sample size. Starting from 1, the attempts are 1, 2, 4
        // and so on up to 64, and reaching 128 ends the loop with null.
        while (bitmap == null && inSampleSizeCopy < 128) {
            try {
                val options = BitmapFactory.Options()
                options.inSampleSize = inSampleSizeCopy
                // inScaled false turns off density scaling, so only inSampleSize reduces the
                // decoded size.
                options.inScaled = false
                bitmap = BitmapFactory.decodeResource(myApplication.resources, resId, options)
            } catch (e: OutOfMemoryError) {
                myApplication.myAnalitics.e(e, "getBitmapForGLES inSampleSizeCopy=" + inSampleSizeCopy)
                System.gc()
                inSampleSizeCopy *= 2
            }
        }
        // A null bitmap passes through. Otherwise both sides must be listed, so 512x256 is
        // returned while 500x256 is reported and gives null.
        if(bitmap==null || (availableSizes.contains(bitmap.getWidth()) && availableSizes.contains(bitmap.getHeight()))) {
            return bitmap
        }else{
            
            myApplication.myAnalitics.e(Throwable("Wrong image size:(" + bitmap.getWidth() +"," + bitmap.getHeight() +")!"))
            return null
        }
    }

    var _availableSizes : Set<Int>? = null
    // Powers of two from 1 to 2^20.
    val availableSizes :Set<Int>
    get() {
        // Built on first access and kept in _availableSizes; the loop doubles 20 times, which
        // gives 21 values.
        if (_availableSizes == null) {
            val availableSizes = ArrayList<Int>()
            availableSizes.add(1)
            var availableSize = 1
            for (i in 0 until 20) {
                availableSize *= 2
                availableSizes.add(availableSize)
            }

            this._availableSizes = availableSizes.toSet()
        }
            return _availableSizes!!

    }

    fun getBitmapFromFile(fileName: String, width: Int, height: Int): Bitmap? {
        if (width == 0 || height == 0)
            return null
        var bitmap: Bitmap? = null
        try {
            bitmap = bitmapsCash["$fileName|$width|$height"]?.get()
            if (bitmap != null && !bitmap.isRecycled) {
                return bitmap
            }
            var bitmapSrc = bitmapsCash["$fileName|"]?.get()
            if (bitmapSrc == null || bitmapSrc.isRecycled) {

                val file = File(myApplication.filesDir.toString()+"/"+fileName)

                // Each OutOfMemoryError retries with inSampleSize one higher, up to 16. The first
                // attempt that does not throw ends the loop, even if it decoded null. A missing
                // file throws FileNotFoundException, which goes to the outer catch.
                for(i in 1..16) {
                    try {
                        val options = BitmapFactory.Options()
                        options.inSampleSize = i
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888
                        val fis = FileInputStream(file)
                        fis.use {
                            bitmapSrc = BitmapFactory.decodeStream(fis, null, options)
                        }
                        break
                    }catch (e: OutOfMemoryError){
                    }
                }
            }
            if (bitmapSrc == null || bitmapSrc!!.isRecycled)
                    return null
            bitmapsCash["$fileName|"] = SoftReference(bitmapSrc!!)

            bitmap = Bitmap.createScaledBitmap(
                bitmapSrc!!,
                width,
                height,
                true
            )

            // An immutable result is copied into a mutable one, using ARGB_8888 if its config is
            // null, and the immutable one is recycled, so only the copy is cached and returned.
            if (!bitmap.isMutable) {

                val resultLess = bitmap
                bitmap = resultLess.copy(resultLess.config ?: Bitmap.Config.ARGB_8888, true)
                resultLess.recycle()

            }
            bitmapsCash["$fileName|$width|$height"] = SoftReference(bitmap!!)
            return bitmap!!

        } catch (e: Throwable) {
        }
        return bitmap
    }

    fun getBitmap(context: Context, resId: Int, width: Int, height: Int): Bitmap? {

        if (width == 0 || height == 0)
            return null

        var bitmap: Bitmap? = null
        try {
            bitmap = bitmapsCash[resId.toString() + "|" + width + "|" + height]?.get()
            if (bitmap == null || bitmap.isRecycled) {

                var bitmapSrc = bitmapsCash[resId.toString() + "|"]?.get()
                if (bitmapSrc == null || bitmapSrc.isRecycled) {

                    val options = BitmapFactory.Options()
                    // Same retry scheme as getBitmapFromFile, but one Options object is reused,
                    // and the source is cached only when the decode returned non-null.
                    for(i in 1..16) {
                        try {
                            options.inSampleSize = i
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888
                            bitmapSrc = BitmapFactory.decodeResource(context.resources, resId, options)
                            if(bitmapSrc!=null)
                                bitmapsCash[resId.toString() + "|"] = SoftReference(bitmapSrc)
                            break
                        }catch (e: OutOfMemoryError){

                        }
                    }
                    if (bitmapSrc == null || bitmapSrc.isRecycled)
                        return null

                }
                // Unlike getBitmapFromFile, this caches the scaled result as returned, with no
                // mutable copy.
                bitmap = Bitmap.createScaledBitmap(
                    bitmapSrc!!,
                    width,
                    height,
                    true
                )
                bitmapsCash[resId.toString() + "|" + width + "|" + height] = SoftReference(bitmap)
            }
            return bitmap

        } catch (e: Exception) {
            myApplication.myAnalitics.e(e, "getBitmap")
        }
        return bitmap

    }
}
