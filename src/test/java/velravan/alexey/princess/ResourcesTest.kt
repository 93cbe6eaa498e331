package velravan.alexey.princess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.elvetec.gamelib.LoadedToBufferMesh
import ru.elvetec.gamelib.MyApplication
import velravan.alexey.princess_core.R

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The packaged placeholders come back by their R ids through the engine's own readers. */
    @Test
    fun placeholdersReadByTheirIds() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        assertEquals("Princess", app.getString(R.string.appName))

        // A 64x32 drawable passes the power-of-two rule; the 48x48 launcher icon is refused.
        val bitmap = app.bitmapMetods.getBitmapForGLES(ru.elvetec.gamelib.R.drawable.back, 1)!!
        assertEquals(64 to 32, bitmap.width to bitmap.height)
        assertNull(app.bitmapMetods.getBitmapForGLES(R.mipmap.ic_launcher, 1))

        // The cube: 1000 units a side, normals in tenths, uv in 1/1000. Every corner of every
        // triangle must be on its face: a unit normal n with v.n = 0.5, and uv at 0 or 1.
        val cube = LoadedToBufferMesh.make(R.raw.cube_1x1, false, 1f, null, app).single()
        assertEquals(12, cube.triangles)
        val v = FloatArray(36 * 3).also { cube.mVertexCoords.get(it) }
        val n = FloatArray(36 * 3).also { cube.mNormalCoords!!.get(it) }
        val t = FloatArray(36 * 2).also { cube.mTextureCoords!!.get(it) }
        val faces = mutableSetOf<List<Float>>()
        for (i in 0 until 36) {
            val p = v.copyOfRange(i * 3, i * 3 + 3)
            val normal = n.copyOfRange(i * 3, i * 3 + 3)
            assertEquals(listOf(0.5f, 0.5f, 0.5f), p.map { Math.abs(it) })
            assertEquals(1f, normal.map { it * it }.sum(), 0f)
            assertEquals("corner $i", 0.5f, p[0] * normal[0] + p[1] * normal[1] + p[2] * normal[2], 0f)
            assertEquals(true, t[i * 2] in listOf(0f, 1f) && t[i * 2 + 1] in listOf(0f, 1f))
            faces += normal.toList()
        }
        assertEquals(6, faces.size)
        // The first triangle's corners as the file gives them: vertices 0, 1, 2 with uv 0, 1, 2.
        assertEquals(listOf(-0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 0.5f, 0.5f), v.take(9))
        assertEquals(listOf(0f, 0f, 1f, 0f, 1f, 1f), t.take(6))
    }
}
