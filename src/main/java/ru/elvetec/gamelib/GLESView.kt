/*
 * A GLSurfaceView that requests an OpenGL ES 2.0 context and asks to keep that context while
 * paused.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.opengl.GLSurfaceView

open class GLESView(context: Context): GLSurfaceView(context) {
    init {
        // Set in the constructor so it precedes any setRenderer call, as GLSurfaceView requires.
        setEGLContextClientVersion(2)
        preserveEGLContextOnPause = true
    }
}
