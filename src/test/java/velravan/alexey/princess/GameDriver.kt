package velravan.alexey.princess

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import gameserver.GameServer
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elvetec.gamelib.EachRenderer
import ru.elvetec.gamelib.LevelAbstract
import ru.elvetec.gamelib.Loading
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.MyFragment
import ru.elvetec.gamelib.Storage

/**
 * Runs the game as Android and GLSurfaceView's thread would: GameActivity is created, started and
 * resumed with the manifest's GameApplicationSDK16, the app's own MyRenderer is handed to an
 * EachRenderer that is called frame after frame (no GL driver runs here), touches go to the
 * activity's game view as MotionEvents and back is the activity's back press.
 *
* With a server, the app's own setting (ad_settings.txt in its files folder) points it at the
 * server before the app starts; that needs the test class to be @LazyApplication(LazyLoad.ON).
 */
class GameDriver(server: GameServer? = null, val width: Int = 1080, val height: Int = 1920, val echo: Boolean = false) {
    init {
        if (server != null) writeSettings(settingsLines(server))
    }
    val controller = Robolectric.buildActivity(GameActivity::class.java).create().start().resume()
    val activity: GameActivity get() = controller.get()
    val app = activity.myApplication as GameApplicationSDK16
    val renderer = EachRenderer(app.myRenderer, false, app.fpsGame)
    private var shown: MyFragment? = null
    private var shownLine = ""
    private var time = SystemClock.uptimeMillis()

    init {
        check(server == null || File(app.filesDir, "ad_settings.txt").exists()) { "the settings file is not in ${app.filesDir}" }
        renderer.onSurfaceCreated(gl, null)
        renderer.onSurfaceChanged(gl, width, height)
        report()
    }

    val fragment: MyFragment? get() = app.myRenderer.interface3D.myFragment
    val level: LevelAbstract get() = app.level

    fun frames(count: Int) = repeat(count) { frame() }

    fun frame() {
        draw(renderer)
        report()
    }

    /** Draws frames until the condition holds; false when it did not within maxFrames. */
    fun until(maxFrames: Int = 2000, condition: () -> Boolean): Boolean {
        repeat(maxFrames) {
            if (condition()) return true
            frame()
        }
        return condition()
    }

    fun tap(x: Float, y: Float) = gesture(listOf(x to y, x to y))

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float) =
        gesture((0..4).map { x1 + (x2 - x1) * it / 4 to y1 + (y2 - y1) * it / 4 })

    /** One finger: down at the first point, moves, up at the last, 30 ms apart. */
    fun gesture(points: List<Pair<Float, Float>>) {
        val down = time
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(down, down + 30L * i, action, x * width, y * height, 0)
            activity.gameFrame.dispatchTouchEvent(event)
            event.recycle()
        }
        time += 30L * points.size + 1000
        val pool = app.touchControlAbstract.singleThreadPool
        while (pool.queue.isNotEmpty() || pool.activeCount > 0) TimeUnit.MILLISECONDS.sleep(5)
    }

    /** In the menu, taps Start as a player does and waits for the play screen. */
    fun tapStart(): Level {
        val start = (fragment as Menu).startButton!!
        tap(start.x, start.y)
        check(until(10) { fragment is MyPlayFragment })
        return level as Level
    }

    fun back() {
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The screen in words: the fragment and each clickable button with its place as fractions. */
    fun screen(): String {
        val f = fragment ?: return "no fragment"
        val lines = mutableListOf("screen: ${f.javaClass.simpleName}")
        for (b in f.allClickableButtons) {
            lines += "  button %s at x=%.2f y=%.2f (size %.2f x %.2f)".format(
                b.javaClass.name.substringAfterLast('.'), b.x, b.y, b.sizeX, b.sizeY
            )
        }
        return lines.joinToString("\n")
    }

    private fun report() {
        if (!echo) return
        if (fragment != shown) {
            shown = fragment
            println(screen())
        }
        val now = when (val f = fragment) {
            is Loading -> "loading: ${f.loadingText.text}"
            app.myRenderer.interface3D.play -> "level ${level.levelId}: ${level.status}, score ${level.levelScore}"
            else -> ""
        }
        if (now != shownLine) {
            shownLine = now
            if (now.isNotEmpty()) println(now)
        }
    }

    companion object {
        /** No GL driver runs here: the renderer's GL calls go to Robolectric's GLES20. */
        val gl = Proxy.newProxyInstance(GameDriver::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

        /** One frame of GLSurfaceView's thread, then the main looper's queued work. */
        fun draw(renderer: EachRenderer) {
            renderer.onDrawFrame(gl)
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun settingsLines(server: GameServer) =
            listOf("[javaServer]${server.url}:${server.port}", "[fileServer]${server.url}:${server.port}")

        /** Writes ad_settings.txt into the app's files folder before the lazy application starts. */
        fun writeSettings(lines: List<String>) {
            val files = File(dataDir(), "files")
            files.mkdirs()
            File(files, "ad_settings.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }
}

/** The app's data folder, as Robolectric makes it ("<package>-dataDir") when the lazy application is created. */
fun dataDir(): File = RuntimeEnvironment.getTempDirectory().createIfNotExists("velravan.alexey.princess-dataDir").toFile()

/**
 * Values a player who had played would have in the game's Storage (its shared preferences, each
 * value kept as text), written before the lazy application starts.
 */
fun writeStored(values: Map<String, Any>) {
    val prefs = File(dataDir(), "shared_prefs")
    prefs.mkdirs()
    val lines = values.map { (key, value) -> "    <string name=\"$key\">$value</string>" }
    File(prefs, "${Storage.SETTINGS_NAME}.xml").writeText(
        lines.joinToString("\n", "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n", "\n</map>\n")
    )
}

/** Taps the middle of a button of the screen shown. */
fun GameDriver.tapOn(button: MyFragment.Button3D) = tap(button.x, button.y)
