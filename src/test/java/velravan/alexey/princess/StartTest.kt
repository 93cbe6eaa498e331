/*
 * Checks that a new driver shows Loading first, then a menu once the app is loaded, and that the
 * menu's class is exactly MyMenu.
 */
package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elvetec.gamelib.Loading
import ru.elvetec.gamelib.Menu

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loadingGivesWayToTheMenu() {
        val driver = GameDriver()
        assertTrue(driver.fragment is Loading)
        assertTrue(driver.until { driver.fragment is Menu })
        assertTrue(driver.app.isLoaded)
        assertEquals(MyMenu::class.java, driver.fragment!!.javaClass)
    }
}
