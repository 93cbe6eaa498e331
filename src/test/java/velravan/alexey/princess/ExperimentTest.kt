package velravan.alexey.princess

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.elvetec.gamelib.EachRenderer

@RunWith(RobolectricTestRunner::class)
class ExperimentTest {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(GameActivity::class.java).create().start().resume()
        val activity = controller.get()
        val app = activity.myApplication
        val gl = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(javax.microedition.khronos.opengles.GL10::class.java)) { _, _, _ -> null } as javax.microedition.khronos.opengles.GL10
        val r = EachRenderer(app.myRenderer, false, 45)
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, 1080, 1920)
        for (i in 0 until 300) {
            r.onDrawFrame(gl)
            shadowOf(Looper.getMainLooper()).idle()
            if (i % 50 == 0) println("FRAME $i fragment=${app.myRenderer.interface3D.myFragment}")
        }
    }
}
