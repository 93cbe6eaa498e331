/*
 * Builds models the ways the engine loads them and checks what ends up in their mesh lists. Frames
 * are read from SQLite tables through the renderer's meshLoader, meshes come from raw resources
 * loaded in the background, and a text model is built from pixels. Loads that finish on other
 * threads are awaited with waitFor, which keeps running the main looper's queued work so that
 * results posted there arrive.
 */
package ru.elvetec.gamelib

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import velravan.alexey.princess_core.R

/** Models as the engine loads them: numbered frames from a database, resource lists, text. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    /** Waits up to 10 s, running the main looper's work meanwhile as the app's main thread does. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // 500 rounds of 20 ms make the 10 s. The condition is checked once more at the end, so a
        // load that finishes during the last sleep still passes.
        repeat(500) {
            // Robolectric's main looper runs queued tasks only when idled; without this, work
            // posted to the main thread would never run here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    @Test
    fun numberedFramesLoadFromOneDatabaseUpToTheFirstMissing() {
        // Frames man0 and man1, one triangle each, in a database already in place.
        val db = DBManager(app, "frames.db").writableDatabase
        // Each frame gets four tables named by its prefix: a _f row of nine values for the
        // triangle, three vertices in _v, one normal in _n and three texture points in _t.
        for (frame in listOf("man0", "man1")) {
            db.execSQL("CREATE TABLE ${frame}_f (a, b, c, d, e, f, g, h, i)")
            db.execSQL("INSERT INTO ${frame}_f VALUES (0, 1, 2, 0, 0, 0, 0, 1, 2)")
            db.execSQL("CREATE TABLE ${frame}_v (x, y, z)")
            db.execSQL("INSERT INTO ${frame}_v VALUES (0, 0, 0), (1, 0, 0), (0, 1, 0)")
            db.execSQL("CREATE TABLE ${frame}_n (x, y, z)")
            db.execSQL("INSERT INTO ${frame}_n VALUES (0, 0, 1)")
            db.execSQL("CREATE TABLE ${frame}_t (u, v)")
            db.execSQL("INSERT INTO ${frame}_t VALUES (0, 0), (1, 0), (0, 1)")
        }
        // Closed before the loader opens the same file.
        db.close()
        val meshLoader = app.myRenderer.meshLoader
        meshLoader.skopirovano.add("frames.db")

        // man0 and man1 exist and man2 does not, so loading stops at two.
        assertEquals(2, meshLoader.loadframes("frames.db", "man").size)
        // A model built from the same file and prefix is loaded at once, with no wait, with one
        // drawable mesh per frame.
        val model = Model3D(app.myRenderer, "frames.db", "man", 0)
        assertEquals(listOf(true, 2), listOf(model.isLoaded, model.drawebleMeshs.size))
    }

    @Test
    fun aModelOfSeveralResourcesLoadsWhatTheyHold() {
        val renderer = app.myRenderer
        val resources = listOf(R.raw.cube_1x1, ru.elvetec.gamelib.R.raw.plane_1x1)
        // Both models load the same two raw resources off the calling thread, hence the wait
        // below.
        val model = Model3D(renderer, resources)
        val keepSize = Model3DKeepMeshSize(renderer, resources)
        assertTrue(waitFor { model.isLoaded && keepSize.isLoaded })
        assertEquals(listOf(2, 2), listOf(model.drawebleMeshs.size, keepSize.drawebleMeshs.size))
        assertEquals(0.5f, keepSize.modelSize.x, 0f)

        // A resource that the app does not hold gives up after its retries; the rest still load.
        val missing = 0x7f0b00ff
        val withMissing = Model3D(renderer, listOf(R.raw.cube_1x1, missing))
        val keepSizeWithMissing = Model3DKeepMeshSize(renderer, listOf(R.raw.cube_1x1, missing))
        assertTrue(waitFor { withMissing.isLoaded && keepSizeWithMissing.isLoaded })
        assertEquals(listOf(1, 1), listOf(withMissing.drawebleMeshs.size, keepSizeWithMissing.drawebleMeshs.size))
    }

    @Test
    fun emptyTextLeavesTheModelUsable() {
        val text = Model3D(app.myRenderer)
        // Runs on a daemon thread so that a hang in loadTextPixels cannot keep the test JVM alive.
        // The wait only checks that the thread ends within 10 s.
        val loading = Thread { text.loadTextPixels("", 100) }.apply { isDaemon = true; start() }
        assertTrue(waitFor { !loading.isAlive })
        assertTrue(text.isLoaded)
    }
}
