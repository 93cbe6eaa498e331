/*
 * Live wallpaper service that draws through the app's shared renderer. On creation it registers
 * itself with MyApplication and makes gravity the default control type. Each engine builds a GL
 * view bound to the engine's own surface and keeps it paused until the wallpaper becomes visible.
 * Each visibility change then resumes or pauses both the app and the view, and touches go to the
 * app's touch control.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder

open class OpenGLES2WallpaperService:WallpaperService() {

  inner class OpenGLES2Engine:Engine(){
    var glesView: GLESView?=null
    var eachRenderer: EachRenderer?=null
    val wallpaperNotFirstStartString="wallpaperNotFirstStart"

    override fun onCreate(surfaceHolder: SurfaceHolder) {
      println("OpenGLES2Engine onCreate")
      glesView=WallpaperGLSurfaceView(this@OpenGLES2WallpaperService)
      eachRenderer= EachRenderer(myApplication.myRenderer,true,30)
      glesView!!.setRenderer(eachRenderer)
      glesView!!.onPause()//По умолчанию запускаю отрисовку только при видимом wallpaper
      super.onCreate(surfaceHolder)
    }

    inner class WallpaperGLSurfaceView(context: Context):GLESView(context) {
      /**
       * Returning the engine's surfaceHolder makes the view render on the wallpaper surface rather
       * than on one of its own.
       */
      override fun getHolder(): SurfaceHolder? {
        return this@OpenGLES2Engine.surfaceHolder
      }

      /**
       * The view is never attached to a window, so this ends its GL thread as a detach would.
       */
      fun onDestroy() = onDetachedFromWindow()
    }

    override fun onDestroy() {
      (glesView as? WallpaperGLSurfaceView)?.onDestroy()
      super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent?) {
      super.onTouchEvent(event)
      glesView?.let{ view ->
        event?.let{
          myApplication.touchControlAbstract.onTouch(view,it)
        }
      }
    }

    override fun onVisibilityChanged(visible: Boolean) {
      println("OpenGLES2Engine onVisibilityChanged visible=$visible")
      super.onVisibilityChanged(visible)
      if (visible) {
        myApplication.resume()
        glesView?.onResume()
        if (!isPreview) {
          // Comparing with true counts a missing or false flag as a first start; the flag is saved
          // at once, so the event is logged only once.
          if (true!=myApplication.storage.getBoolean(wallpaperNotFirstStartString)){
            myApplication.storage.setAny(wallpaperNotFirstStartString,true)
            myApplication.myAnalitics.i("wallpaper","FirstStart")
          }
        }
      } else {
        glesView?.onPause()
        myApplication.pause()
      }
    }
  }

  /**
   * Refers only to the most recently created engine; each onCreateEngine call replaces it.
   */
  var engine:OpenGLES2Engine?=null
  lateinit var myApplication:MyApplication

  override fun onCreate(){
    println("OpenGLES2WallpaperService onCreate")
    super.onCreate()
    myApplication=application as MyApplication
    myApplication.apply{
      wallpaperService=this@OpenGLES2WallpaperService
      controlTypes["Gravity"]=ControlTypes.gravity
      defControlType=ControlTypes.gravity
    }
  }
  override fun onCreateEngine(): Engine {
    engine = OpenGLES2Engine()
    return engine!!
  }
  override fun onDestroy() {
    println("OpenGLES2WallpaperService onDestroy")
    super.onDestroy()
  }

}
