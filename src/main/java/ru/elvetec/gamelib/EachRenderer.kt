/*
 * Forwards GLSurfaceView render-thread callbacks to MyRenderer, catching any Throwable and
 * reporting it through myAnalitics instead of letting it propagate. It also derives weightRatio
 * and heightRatio, the screen's width and height in units chosen by MyRenderer's fitW or fitH
 * flag, and passes itself to MyRenderer on each surface change.
 */
package ru.elvetec.gamelib

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class EachRenderer(val myRenderer: MyRenderer, val isWallpaper:Boolean, val fps:Int ) : GLSurfaceView.Renderer {
    // Until the surface size is known, fall back to the display size
    fun getWidth():Int = _width ?: myRenderer.myApplication.resources.displayMetrics.widthPixels
    fun getHeight():Int = _height ?: myRenderer.myApplication.resources.displayMetrics.heightPixels
    /**
     * Computed lazily from getWidth and getHeight while still 0, covering reads before
     * onSurfaceChanged; with neither fit flag set, both sides are divided by their integer mean.
     */
    var weightRatio:Float = 0f
        get() {
            if (field!=0f) return field
            else {
                if (myRenderer.fitW){
                    field = 1f
                } else if (myRenderer.fitH) {
                    field = getWidth()*1f/ getHeight()
                } else {
                    field = getWidth()*1f/((getHeight()+getWidth())/2)
                }
                return field
            }
        }


    var heightRatio:Float = 0f
        get() {
            if (field!=0f) return field
            else {
                if (myRenderer.fitW){
                    field = getHeight()*1f/ getWidth()
                } else if (myRenderer.fitH) {
                    field = 1f
                } else {
                    field = getHeight()*1f/((getHeight()+getWidth())/2)
                }
                return field
            }
        }

    override fun onDrawFrame(gl: GL10) {
        try{
            myRenderer.onDrawFrame(gl,this)
        }catch (e:Throwable){
            myRenderer.myApplication.myAnalitics.e(e,"onDrawFrame Error")
        }
    }

    private var _width: Int? = null
    private var _height: Int? = null

    /**
     * The ratios are set before myRenderer.onSurfaceChanged so it sees the new size; for 1080×1920
     * with neither flag set, the mean is 3000/2 = 1500, giving 0.72 and 1.28, while fitW gives 1
     * and 1920/1080 ≈ 1.78.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        try {
            _width = width
            _height = height

            if (myRenderer.fitW) {
                weightRatio = 1f
                heightRatio = height * 1f / width
            } else if (myRenderer.fitH) {
                weightRatio = width * 1f / height
                heightRatio = 1f
            } else {
                // The sum is divided as an Int, so an odd sum such as 1081 + 1920 = 3001 rounds
                // down to 1500.
                weightRatio = width * 1f / ((width + height) / 2)
                heightRatio = height * 1f / ((width + height) / 2)
            }
            myRenderer.onSurfaceChanged(this)
        }catch (e:Throwable){
            myRenderer.myApplication.myAnalitics.e(e,"onSurfaceChanged Error")
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {

        try{
        myRenderer.onSurfaceCreated(gl, config)
        }catch (e:Throwable){
            myRenderer.myApplication.myAnalitics.e(e,"onSurfaceCreated Error")
        }
    }
}
