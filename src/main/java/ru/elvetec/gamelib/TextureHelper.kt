/*
 * Uploads Android bitmaps into OpenGL ES 2.0 textures and checks for GL errors in debug builds.
 * loadTexture binds the given texture name, sets its filter and wrap modes, uploads the bitmap as
 * level 0, and builds mipmaps when the min filter needs them. All of this must run on the thread
 * that holds the GL context.
 */
package ru.elvetec.gamelib

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import javax.microedition.khronos.opengles.GL10

object TextureHelper {

    fun check_GL_ERRORS(myApplication: MyApplication): Boolean {
        // Outside debug mode glGetError is not called, so the result is always true.
        if( myApplication.isDebug) {
            val error = GLES20.glGetError()
            if (error!= GLES20.GL_NO_ERROR) {
                    myApplication.myAnalitics.d("GLES", "GLES error:$error")
                return false
                }
            }
        return true
    }

    fun loadTexture(targetGLESTexture: Int, bitmap:Bitmap? , min:Int, mag:Int, recicleBitmap:Boolean=true,
                    wraps: Int=GL10.GL_REPEAT, wrapt: Int=GL10.GL_REPEAT):Boolean{
        if (bitmap==null) {Throwable("bitmap==null").printStackTrace(); return false}
        if (bitmap.isRecycled) {Throwable("bitmap isRecycled").printStackTrace();   return false}

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetGLESTexture)


        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, min)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mag)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wraps )
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapt )


        // Level 0 must be filled before glGenerateMipmap below, because that call derives the
        // smaller levels from it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)



        if (recicleBitmap) bitmap.recycle()
        if (isMipmapFilter(min)) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)

        return true
    }

    /**
     * The min filters that sample mipmaps, which must then be generated.
     */
    fun isMipmapFilter(min: Int) = min == GLES20.GL_LINEAR_MIPMAP_LINEAR || min == GLES20.GL_LINEAR_MIPMAP_NEAREST ||
            min == GLES20.GL_NEAREST_MIPMAP_LINEAR || min == GLES20.GL_NEAREST_MIPMAP_NEAREST

}
