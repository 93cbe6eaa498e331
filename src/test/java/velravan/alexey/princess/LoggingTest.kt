package velravan.alexey.princess

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import ru.elvetec.gamelib.Menu

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoggingTest {
    @Test
    fun analyticsCallsReachTheLogAsMyAnalyticsSays() {
        val d = GameDriver()
        assertTrue(d.until { d.fragment is Menu })
        // d: the menu reports its screen under the default tag and under its own.
        assertTrue(ShadowLog.getLogsForTag("MyAnalytics").any { it.type == Log.DEBUG && it.msg == "Menu" })
        assertTrue(ShadowLog.getLogsForTag("TMP").any { it.msg == "nextFragment= Menu" })
        // i is empty in MyAnalytics: the load time that allLoaded reports is not logged.
        assertTrue(ShadowLog.getLogs().none { it.tag == "allLoaded/Sec" })
        // e prints the trace.
        val err = ByteArrayOutputStream()
        val systemErr = System.err
        System.setErr(PrintStream(err, true))
        try {
            d.app.myAnalitics.e(IllegalStateException("broken frame"), "onDrawFrame Error")
        } finally {
            System.setErr(systemErr)
        }
        assertTrue(err.toString().contains("IllegalStateException: broken frame"))
    }
}
