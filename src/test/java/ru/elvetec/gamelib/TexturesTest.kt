/*
 * Checks the renderer's texture cache and some shader programs on the started app. Cached textures
 * are shared per key and counted by usage, and the tests follow those counts through remove. One
 * test runs GameDriver frames so that masked textures are rendered, then releases one and waits
 * for its mixed bitmap to reach a file. Frame stands in for model meshes and records normal
 * bindings, so the morphing programs can be checked without real GL buffers.
 */
package ru.elvetec.gamelib

import android.graphics.Bitmap
import android.graphics.Paint
import android.os.SystemClock
import java.io.File
import kotlin.math.PI
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import velravan.alexey.princess.GameDriver

/** The engine's texture cache, its shader programs' node loading and the water programs' set-up. */
@RunWith(RobolectricTestRunner::class)
class TexturesTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun maskedTexturesHoldTheirPartsOnceAndReleaseThemWithTheLastUser() {
        val cash = app.myRenderer.texturesCash
        val masked = cash.getTextureMasked(R.drawable.bronze, R.drawable.gold) as TexturesCash.TextureMasked2
        val usages = listOf(masked.main.usage, masked.mask.usage)
        // Asking for the same pair again gives the same object and leaves the usage of its two
        // parts unchanged.
        assertSame(masked, cash.getTextureMasked(R.drawable.bronze, R.drawable.gold))
        assertEquals(usages, listOf(masked.main.usage, masked.mask.usage))
        // The second get raised only the masked texture's own count. Two removes bring that count
        // to zero, and only then does each part drop by one.
        masked.remove()
        masked.remove()
        assertEquals(usages.map { it - 1 }, listOf(masked.main.usage, masked.mask.usage))
    }

    @Test
    fun stringTexturesOfAnotherStyleAreNotShared() {
        val cash = app.myRenderer.texturesCash
        // Blur and paint flags are part of the cache key: changing either gives a new texture,
        // while the same call returns the cached one.
        val blurred = cash.getTextureFromString("Play")
        assertNotSame(blurred, cash.getTextureFromString("Play", blurFlag = false))
        assertNotSame(blurred, cash.getTextureFromString("Play", paintFlags = Paint.FAKE_BOLD_TEXT_FLAG))
        assertSame(blurred, cash.getTextureFromString("Play"))
    }

    @Test
    fun aMaskedTextureLeavesItsMixedBitmapToBeSaved() {
        val driver = GameDriver()
        // 300 frames of the running game, so that some masked texture has produced its mixed
        // bitmap.
        driver.frames(300)
        val masked = app.myRenderer.texturesCash.cash.values.filterIsInstance<TexturesCash.TextureMasked2>()
            .first { it.textureRendered2Bitmap?._bitmap != null }
        val mixed = masked.textureRendered2Bitmap!!
        assertFalse(mixed._bitmap!!.isRecycled)
        // Released by its last user, the mixed picture is stored for the next start.
        val file = File(app.filesDir, mixed.filename)
        // Removes until no user is left; only then is the mixed bitmap released and written.
        while (masked.usage > 0) masked.remove()
        val deadline = SystemClock.uptimeMillis() + 5000
        // Waits up to 5 s for the bitmap to be dropped and the file to get content, since the save
        // happens off this thread.
        while ((mixed._bitmap != null || file.length() == 0L) && SystemClock.uptimeMillis() < deadline) Thread.sleep(10)
        assertTrue(file.length() > 0)
    }

    /** Stands in for a model frame and notes the attributes that its normals are bound to. */
    private class Frame : DrawableMesh() {
        val normalsTo = mutableListOf<Int>()
        /**
         * Three vertexes, as in one triangle.
         */
        init { vertexes = 3 }
        override fun passVBO(program: AnyProgram, attribute: Int) {}
        /**
         * Only the normals' attribute is recorded; the other bindings and GL loading do nothing,
         * and loadToGL gives no buffers.
         */
        override fun passNBO(program: AnyProgram, attribute: Int) { normalsTo += attribute }
        override fun passTCBO(program: AnyProgram, attribute: Int) {}
        override fun loadToGL(): IntArray? = null
        override fun recycleGLES() {}
    }

    @Test
    fun morphingProgramsDrawNodesThatShareFramesWithTheirNormals() {
        val renderer = app.myRenderer
        val a = Frame()
        val b = Frame()
        val model = Model3D(renderer, listOf(a, b))
        val texture = renderer.texturesCash.TextureFromBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        // Each node draws frame0 to frame1 of the two-frame model. The zero matrix is enough,
        // since only bindings are checked.
        fun node(frame0: Int, frame1: Int) = Node(model, frame0, texture, FloatArray(16)).apply { this.frame1 = frame1 }
        val camera = ViewProjectionControl()

        val spotLight = TexturedColoredAmbilightByNormalSubposSubNormals1SpotLight(renderer)
        // drawNode returns true for each node, whether its frames differ or repeat.
        assertEquals(listOf(true, true, true), listOf(node(0, 1), node(0, 1), node(1, 1)).map { spotLight.drawNode(it, camera) })

        val subNormals = TexturedColoredAmbilightByNormalSubposSubNormals(renderer)
        subNormals.getValue()
        // The attributes are set to 10 and 11 after getValue, so the recorded numbers can only
        // come from these fields.
        subNormals.aNormal0 = 10
        subNormals.aNormal1 = 11
        // Cleared so that only the two draws below are counted.
        a.normalsTo.clear()
        b.normalsTo.clear()
        // The second node starts from the frame that the first one ends on.
        subNormals.drawNode(node(0, 1), camera)
        subNormals.drawNode(node(1, 0), camera)
        // Frame a binds to 10 then 11, and b to 11 then 10. Each draw puts frame0's normals on
        // aNormal0 and frame1's on aNormal1, with the frames swapped in the second.
        assertEquals(listOf(listOf(10, 11), listOf(11, 10)), listOf(a.normalsTo, b.normalsTo))
    }

    @Test
    fun waterDropsAreTheEntriesOfTheFirstListAndTheShiftKeepsTheWavePhase() {
        val drops = arrayOf<List<FloatArray>>(List(3) { floatArrayOf(0f, 0f, 0f, 0f) })
        // One list of three drops; dropsCount 3 gives three drop_xy_power entries.
        assertEquals(3, WaterProgramNDropFragment(app.myRenderer, floatArrayOf(0f), drops, dropsCount = 3).drop_xy_power.size)
        val scaled = WaterProgramNDropFragment(app.myRenderer, floatArrayOf(0f), drops, scale = 2f)
        // sdvigPeriod divided by 2π × scale must be a whole number, so shifting by it leaves the
        // wave in the same phase.
        val wavePeriods = scaled.sdvigPeriod / (2 * PI.toFloat() * 2f)
        assertEquals(wavePeriods.roundToInt().toFloat(), wavePeriods, 1e-4f)
    }
}
