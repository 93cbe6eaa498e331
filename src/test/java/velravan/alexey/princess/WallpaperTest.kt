/*
 * Builds the Wallpaper service with Robolectric and plays the system's part by hand. It attaches
 * the engine, gives it a do-nothing SurfaceHolder, creates and sizes the surface, makes it visible
 * and draws frames on the shared renderer. A two-finger spread then goes through the engine's
 * onTouchEvent, and the camera zoom is read only after the touch control's single-thread pool has
 * drained. Last, the engine and the service are destroyed and their threads joined. pinch builds
 * multi-pointer MotionEvents, and attach fills the engine's wrapper field.
 */
package velravan.alexey.princess

import android.view.MotionEvent
import android.view.SurfaceHolder
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.OpenGLES2WallpaperService

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WallpaperTest {
    @Test
    fun engineDrawsTheSceneWhileVisibleAndPassesTouches() {
        val controller = Robolectric.buildService(Wallpaper::class.java).create()
        val service = controller.get()
        val app = service.myApplication
        assertEquals(ControlTypes.gravity, app.controlTypes["Gravity"])
        val engine = service.onCreateEngine() as OpenGLES2WallpaperService.OpenGLES2Engine
        attach(engine)
        // The proxy answers every SurfaceHolder call with null.
        engine.onCreate(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, _, _ -> null } as SurfaceHolder)
        val renderer = engine.eachRenderer!!
        assertTrue(renderer.isWallpaper)
        assertEquals(30, renderer.fps)
        assertSame(app.myRenderer, renderer.myRenderer)

        // The system's GL thread: surface, then frames while visible.
        renderer.onSurfaceCreated(GameDriver.gl, null)
        // 1080 x 1920 puts the screen centre at 540, 960, where pinch places its fingers.
        renderer.onSurfaceChanged(GameDriver.gl, 1080, 1920)
        engine.onVisibilityChanged(true)
        assertEquals(true, app.storage.getBoolean("wallpaperNotFirstStart"))
        repeat(60) { GameDriver.draw(renderer) }
        val scene = app.myRenderer.gameRenderer as GameRenderer
        assertSame(app.level, scene.levelToDraw)
        // The check is at least 60, so frames counted beyond the 60 draws still pass.
        assertTrue(app.myRenderer.frame >= 60)

        // Two fingers spread apart on the wallpaper: the touch control zooms the camera in.
        val zoom = scene.cameraZoom
        pinch(engine, 100f, 200f)
        val pool = app.touchControlAbstract.singleThreadPool
        // Polls every 5 ms until no touch task is queued or running, so the zoom is read after the
        // pinch was handled.
        while (pool.queue.isNotEmpty() || pool.activeCount > 0) TimeUnit.MILLISECONDS.sleep(5)
        assertTrue(scene.cameraZoom < zoom)
        engine.onVisibilityChanged(false)

        // The system ends the engine, then the service: the engine's GL thread and the service's
        // own background thread end.
        val glThread = ReflectionHelpers.getField<Thread>(engine.glesView, "mGLThread")
        engine.onDestroy()
        controller.destroy()
        val background = ReflectionHelpers.getField<Thread>(service, "mBackgroundThread")
        glThread.join(5000)
        background.join(5000)
        assertEquals(listOf(false, false), listOf(glThread.isAlive, background.isAlive))
    }

    private fun pinch(engine: OpenGLES2WallpaperService.OpenGLES2Engine, from: Float, to: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        fun event(time: Long, action: Int, vararg xs: Float): MotionEvent {
            // Pointer ids run 0, 1, and so on, all fingers.
            val properties = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 960f; pressure = 1f; size = 1f } }
            // Down time is t, and each event comes time ms later. Meta and button state, device,
            // edge flags, source and flags are 0, and the precisions are 1.
            return MotionEvent.obtain(t, t + time, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // Shifting index 1 into the action makes the second pointer the one that goes down and up.
        val pointer1 = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // The fingers start 200 px apart (540 ± 100) and move to 400 px apart (540 ± 200), then
        // lift in reverse order.
        listOf(
            event(0, MotionEvent.ACTION_DOWN, 540f - from),
            event(30, MotionEvent.ACTION_POINTER_DOWN or pointer1, 540f - from, 540f + from),
            event(60, MotionEvent.ACTION_MOVE, 540f - to, 540f + to),
            event(90, MotionEvent.ACTION_POINTER_UP or pointer1, 540f - to, 540f + to),
            event(120, MotionEvent.ACTION_UP, 540f - to),
        ).forEach { engine.onTouchEvent(it) }
    }

    /** The system's part: an engine is attached to its wallpaper connection (not a preview). */
    private fun attach(engine: OpenGLES2WallpaperService.OpenGLES2Engine) {
        // allocateInstance creates the wrapper without running any constructor, so its fields stay
        // null or zero. It is enough that mIWallpaperEngine is set at all.
        val wrapper = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = ReflectionHelpers.getStaticField<sun.misc.Unsafe>(sun.misc.Unsafe::class.java, "theUnsafe")
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.allocateInstance(wrapper))
    }
}
