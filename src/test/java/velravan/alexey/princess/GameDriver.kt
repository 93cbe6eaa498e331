package velravan.alexey.princess

import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.util.SparseIntArray
import android.view.MotionEvent
import gameserver.GameServer
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.elvetec.gamelib.EachRenderer
import ru.elvetec.gamelib.LevelAbstract
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Loading
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.MyFragment
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.SoundPoolManager
import ru.elvetec.gamelib.Storage
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.UIProgram

/**
 * Runs the game as Android and GLSurfaceView's thread would: GameActivity is created, started and
 * resumed with the manifest's GameApplicationSDK16, the app's own MyRenderer is handed to an
 * EachRenderer that is called frame after frame (no GL driver runs here), touches go to the
 * activity's game view as MotionEvents and back is the activity's back press. SoundPool reports
 * each sample loaded, as a device does.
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
    private var shownScreen = ""
    private var shownLine = ""
    private var shownRoad: LevelAbstract? = null
    private var shownStep = -1
    private var shownSounds = 0
    private var shownToasts = 0
    private var shownFinishing = false
    private var time = SystemClock.uptimeMillis()
    private val loadedSamples = mutableSetOf<Int>()

    /** With echo, the interface quads that the last frame handed to GL, in drawing order. */
    private var drawn: List<Node> = emptyList()

    init {
        if (echo) app.myRenderer.uiProgram = object : UIProgram(app.myRenderer) {
            override fun drawUINodes(nodes: List<Node>) {
                drawn = nodes.toList()
                super.drawUINodes(nodes)
            }
        }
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
        sounds()
        report()
    }

    /** Draws frames until the princess has reached step n or her level is no longer in progress. */
    fun toStep(n: Float) {
        val level = level as Level
        while (level.status == LevelStatus.Progress && (level.gameHero as Level.Girl).y < n) frame()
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

    /** The player leaves the game (the activity is paused and stopped) and comes back to it. */
    fun home() {
        controller.pause().stop()
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The screen in words: the fragment and each element that the last frame drew on the screen, with
     * its place and size as fractions, [button] where a tap on it clicks, and what it shows.
     */
    fun screen(): String {
        val f = fragment ?: return "no fragment"
        val lines = mutableListOf("screen: ${f.javaClass.simpleName}")
        for (b in f.allButtons) {
            val shows = b.layers.filter { it in drawn }.map { describe(it.texture) }.toMutableList()
            if (b is MyFragment.Button3DImage_Counter && b.digitNodes.any { it in drawn }) shows += "number ${b.count}"
            val outside = abs(b.x - 0.5f) - abs(b.sizeX) / 2 >= 0.5f || abs(b.y - 0.5f) - abs(b.sizeY) / 2 >= 0.5f
            if (shows.isEmpty() || b.sizeX == 0f || b.sizeY == 0f || outside) continue
            lines += "  %s%s at x=%.2f y=%.2f (size %.2f x %.2f): %s".format(
                b.javaClass.name.substringAfterLast('.'), if (b in f.allClickableButtons) " [button]" else "",
                b.x, b.y, b.sizeX, b.sizeY, shows.joinToString(", ")
            )
        }
        return lines.joinToString("\n")
    }

    private fun describe(texture: TexturesCash.Texture?): String = when (texture) {
        is TexturesCash.TextureFromString -> "\"${texture.text}\""
        is TexturesCash.TextureFromRes -> app.resources.getResourceEntryName(texture.resId)
        is TexturesCash.TextureMasked2 -> describe(texture.main)
        is TexturesCash.TextureFromBitmap -> "picture ${texture.bitmap.width}x${texture.bitmap.height}"
        is TexturesCash.FBORenderer -> "3D view of " + texture.nodes.map { describe(it.texture) }.distinct().joinToString("+")
        else -> texture?.javaClass?.simpleName ?: "nothing"
    }

    /**
     * After each input step of the start: the screen when it changed (or is asked for), and what
     * Android shows beside the game view (the activities that the app started, toasts, the activity
     * finishing).
     */
    fun afterStep(printScreen: Boolean) {
        val now = screen()
        if (now != shownScreen || printScreen) {
            shownScreen = now
            println(now)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("Android starts an activity: " + listOfNotNull(intent.action, intent.dataString).joinToString(" "))
        }
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount()
            println("Android shows a toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        if (activity.isFinishing && !shownFinishing) {
            shownFinishing = true
            println("the activity is finishing")
        }
    }

    /** The host's part: SoundPool reports each of the game's samples loaded; with echo, each sound played. */
    private fun sounds() {
        val samples = listOfNotNull(GameActivity.WIN, GameActivity.BONUS, GameActivity.FAIL)
            .filter { ReflectionHelpers.getField<SoundPoolManager>(it, "this\$0").myApplication === app }
        if (samples.isEmpty()) return
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(app.sounds, "soundPool"))
        val resIds = ReflectionHelpers.getField<SparseIntArray>(pool, "idToRes")
        for (sample in samples) {
            val id = ReflectionHelpers.getField<Int>(sample, "soundId")
            if (loadedSamples.add(id)) pool.notifyResourceLoaded(resIds[id], true)
        }
        if (!echo) return
        val played = ArrayList(ReflectionHelpers.getField<List<ShadowSoundPool.Playback>>(pool, "playedSounds"))
        for (p in played.drop(shownSounds))
            println("sound ${app.resources.getResourceEntryName(resIds[p.soundId])}, volume ${p.leftVolume}")
        shownSounds = played.size
    }

    private fun report() {
        if (!echo) return
        if (fragment != shown) {
            shown = fragment
            shownScreen = screen()
            println(shownScreen)
        }
        val playing = if (fragment == app.myRenderer.interface3D.play) level else null
        if (playing is Level && playing.status == LevelStatus.Progress) {
            val girl = playing.gameHero as Level.Girl
            if (playing != shownRoad) {
                shownRoad = playing
                shownStep = -1
                println(road(playing))
            }
            if (girl.y.toInt() != shownStep) {
                shownStep = girl.y.toInt()
                println("step $shownStep: facing ${if (girl.turnRight) "right" else "left"}, score ${playing.levelScore}")
            }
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

    /** The road in words: from each step, whether the next lies right (R) or left (L); the crystals' steps. */
    private fun road(level: Level): String {
        val ways = (0 until level.levelSize - 1).map { if (level.allSteps[it + 1].x > level.allSteps[it].x) 'R' else 'L' }
        val lines = mutableListOf("road of level ${level.levelId}: ${level.levelSize} steps; from each step the next lies right (R) or left (L)")
        ways.chunked(10).forEachIndexed { i, chunk -> lines += "  steps %2d-%2d: %s".format(i * 10, i * 10 + chunk.size - 1, chunk.joinToString(" ")) }
        lines += "  crystals on steps: " + (0 until level.allBonuses.size()).map { level.allBonuses.keyAt(it) }.joinToString(" ")
        return lines.joinToString("\n")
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
