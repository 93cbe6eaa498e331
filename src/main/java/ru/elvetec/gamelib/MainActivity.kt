/*
 * Hosts the game's GL view inside two nested frame layouts and connects window, touch, audio and
 * back-button handling to MyApplication. onCreate continues only when the application object is a
 * MyApplication; otherwise it relaunches the app and kills the process. Back presses go first to
 * the ads control and then to the current fragment. Pause and resume are forwarded to the GL view,
 * the application and the music. onStart and onStop measure how long the activity was visible and
 * report it in whole seconds.
 */
package ru.elvetec.gamelib

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

open class MainActivity : Activity() {
    lateinit var gameFrame: FrameLayout
    private var glesView: GLESView? = null
    lateinit var mainFrame: FrameLayout
    lateinit var myApplication: MyApplication
    private var startTime: Long = 0
    fun closeApp() {
        myApplication.myAnalitics.d("MainActivity closeApp()")
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        println("onBackPressed")
        // When the ads control handles the back press, the fragment is not told about it.
        if (myApplication.adsControl.onBackPressed()) {
            return
        }
        // Exceptions from the fragment's back handler are logged to analytics instead of crashing
        // the activity.
        try {
            val myFragment = myApplication.myRenderer.interface3D.myFragment
            if (myFragment != null) {
                myFragment.onBackPressed()
            }
        } catch (e: Throwable) {
            myApplication.myAnalitics.e(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application
        // The return after restartApp keeps the lateinit myApplication from being read before it
        // is set.
        if (app is MyApplication) {
            myApplication = app
        } else {
            restartApp()
            return
        }
        // The application is given this activity before any view is built.
        myApplication.mainActivity = this
        // The title feature has to be requested before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        mainFrame = FrameLayout(this)
        setContentView(mainFrame)
        // Touches are handled on gameFrame, which sits inside mainFrame and holds the GL view.
        gameFrame = FrameLayout(this)
        mainFrame.addView(gameFrame)
        glesView = GLESView(this)
        gameFrame.addView(glesView)
        // The renderer wraps the application's shared MyRenderer together with this frame rate.
        val fps = 45
        println("fps set to$fps")
        if (glesView != null) glesView!!.setRenderer(
            EachRenderer(
                myApplication.myRenderer,
                false,
                fps
            )
        )

        // On API 30 and above, the system bars are hidden through the insets controller and
        // reappear briefly when the user swipes. Older versions use the fullscreen window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

        }
        gameFrame.setOnTouchListener(myApplication.touchControlAbstract)
        // The hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, this dispatcher callback follows the same order as
            // onBackPressed: ads control first, then the fragment, with errors logged.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                if (!myApplication.adsControl.onBackPressed()) {
                    try {
                        val myFragment = myApplication.myRenderer.interface3D.myFragment
                        if (myFragment != null) {
                            myFragment.onBackPressed()
                        }
                    } catch (e: Throwable) {
                        myApplication.myAnalitics.e(e)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * For volume keys, the default handling is wrapped so that an exception is logged. If it
     * throws, execution falls through to the final unguarded call, which repeats it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                return super.onKeyDown(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                return super.onKeyDown(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Long presses follow the same pattern as onKeyDown.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                return super.onKeyLongPress(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                return super.onKeyLongPress(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Key releases follow the same pattern as onKeyDown.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                return super.onKeyUp(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                return super.onKeyUp(keyCode, event)
            } catch (e: Throwable) {
                myApplication.myAnalitics.e(e)
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        // Rendering is paused and the music stopped before the platform's own onPause runs.
        if (glesView != null) {
            glesView!!.onPause()
        }
        myApplication.pause()
        myApplication.stopMusic()
        super.onPause()
    }

    override fun onResume() {
        // Resume runs in the opposite order: the platform first, then the GL view and the
        // application, and finally the next music track.
        super.onResume()
        if (glesView != null) {
            glesView!!.onResume()
        }
        myApplication.resume()
        myApplication.nextMusic()
    }

    override fun onStart() {
        super.onStart()
        // startTime is taken from the monotonic clock, so the elapsed time is not affected by
        // changes to the wall clock.
        startTime = System.nanoTime()
    }

    override fun onStop() {
        try {
            val endTime = System.nanoTime()
            // Integer division truncates to whole seconds; for example, 95,400,000,000 ns becomes
            // 95.
            val gameTimeSec = ((endTime - startTime) / 1000000000)
            myApplication.myAnalitics.i("gameTime_sec", gameTimeSec.toString())
        } catch (e: Throwable) {
            myApplication.myAnalitics.e(e)
        }
        super.onStop()
    }

    fun restartApp() {
        // The flags clear the existing task. Killing the process then makes the relaunch start in
        // a new process with a fresh application object. Nothing happens if no launch intent
        // exists.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            Process.killProcess(Process.myPid())
        }
    }
}
