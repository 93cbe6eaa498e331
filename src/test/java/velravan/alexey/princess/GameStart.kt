package velravan.alexey.princess

import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceHolder
import gameserver.GameServer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import ru.elvetec.gamelib.AdsControl
import ru.elvetec.gamelib.OpenGLES2WallpaperService

/**
 * The start (README): runs the game server stand-in on the folder -Dfiles, then the game with the
 * user's input from -Dinput and extra settings lines from -Dsettings, printing each screen in words;
 * GameStart#wallpaper starts the live wallpaper instead.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class GameStart {
    @Test
    fun game() {
        ShadowLog.stream = System.out
        val files = System.getProperty("files")?.takeIf { it.isNotBlank() }?.let(::File) ?: Files.createTempDirectory("files").toFile()
        val server = GameServer(files).start()
        println("game server stand-in at ${server.url}, serving ${files.absolutePath}")
        // The app's own setting: a settings file naming the stand-in and the interstitial source.
        val settings = System.getProperty("settings").orEmpty().split(";").filter { it.isNotBlank() }
        // The interstitial line comes first, then any -Dsettings lines, then the two server lines.
        GameDriver.writeSettings(listOf("[interstitial]${AdsControl.Wortis}") + settings + GameDriver.settingsLines(server))
        // No server is passed here, because GameDriver would then write the file again with only
        // the server lines, dropping the lines above.
        val driver = GameDriver(echo = true)
        val input = System.getProperty("input")?.takeIf { it.isNotBlank() } ?: "frames:300"
        for (step in input.trim().split(Regex("\\s+"))) {
            println("> $step")
            // Appending "" makes sure a second element exists. For example, "back" gives command
            // "back" with args "", so numbers is empty, while "tap:0.5,0.4" gives command "tap"
            // with numbers [0.5, 0.4].
            val (command, args) = (step.split(":", limit = 2) + "").let { it[0] to it[1] }
            val numbers = args.split(",").filter { it.isNotEmpty() }.map { it.toFloat() }
            when (command) {
                "frames" -> driver.frames(numbers[0].toInt())
                "tap" -> driver.tap(numbers[0], numbers[1])
                "swipe" -> driver.swipe(numbers[0], numbers[1], numbers[2], numbers[3])
                "step" -> driver.toStep(numbers[0])
                "back" -> driver.back()
                "home" -> driver.home()
                "screen" -> {}
                else -> println("unknown input $step (frames:N step:N tap:x,y swipe:x1,y1,x2,y2 back home screen)")
            }
            // The "screen" command prints the screen even when it has not changed.
            driver.afterStep(printScreen = command == "screen")
        }
        server.stop()
    }

    @Test
    fun wallpaper() {
        ShadowLog.stream = System.out
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as OpenGLES2WallpaperService.OpenGLES2Engine
        // The engine is attached before onCreate, the order in which the system would do it.
        attach(engine)
        // Every call on this SurfaceHolder proxy returns null.
        engine.onCreate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> null } as SurfaceHolder)
        val renderer = engine.eachRenderer!!
        // The renderer gets surface-created and surface-changed calls before any frame is drawn,
        // as GLSurfaceView's thread would do.
        renderer.onSurfaceCreated(GameDriver.gl, null)
        renderer.onSurfaceChanged(GameDriver.gl, 1080, 1920)
        engine.onVisibilityChanged(true)
        println("wallpaper visible, drawing: level ${service.myApplication.level.levelId}")
        // The number of frames comes from -Dframes and defaults to 150.
        repeat(Integer.getInteger("frames", 150)) { GameDriver.draw(renderer) }
        println("wallpaper drew ${service.myApplication.myRenderer.frame} frames")
        val now = SystemClock.uptimeMillis()
        // The point (540, 960) is the centre of the 1080x1920 surface, and the up event follows 50
        // ms after the down.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540f, 960f, 0))
        engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 540f, 960f, 0))
        println("touch passed to ${service.myApplication.touchControlAbstract.javaClass.simpleName}")
        repeat(30) { GameDriver.draw(renderer) }
        engine.onVisibilityChanged(false)
        println("wallpaper hidden: GL view paused, level ${service.myApplication.level.status}")
    }

    /** The system's part: an engine is attached to its wallpaper connection (not a preview). */
    private fun attach(engine: OpenGLES2WallpaperService.OpenGLES2Engine) {
        val wrapper = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        // allocateInstance creates the wrapper without running any of its constructors.
        val unsafe = ReflectionHelpers.getStaticField<sun.misc.Unsafe>(sun.misc.Unsafe::class.java, "theUnsafe")
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.allocateInstance(wrapper))
    }
}
