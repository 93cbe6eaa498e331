package ru.elvetec.gamelib

import android.opengl.Matrix
import kotlin.math.PI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine's plain rules that run without Robolectric: frame rate, vector and rotation math, mesh transforms, camera matrices, texture widths. */
class EngineMathTest {
    @Test
    fun fpsIsTheMeanOfFortyNineIntervalsOnceFiftyOneFramesAreStamped() {
        val control = object : RenderSpeedControl() {
            override fun draw(myRenderer: MyRenderer, eachRenderer: EachRenderer) {}
        }
        assertEquals(-1, control.calculateFps())
        // The 2nd to 51st stamps make the 49 intervals; their span lies between these bounds.
        val beforeSecond = System.nanoTime()
        assertEquals(-1, control.calculateFps())
        val afterSecond = System.nanoTime()
        repeat(48) {
            Thread.sleep(10)
            assertEquals(-1, control.calculateFps())
        }
        Thread.sleep(10)
        val beforeLast = System.nanoTime()
        val fps = control.calculateFps()
        val afterLast = System.nanoTime()
        val lowest = (1_000_000_000L * 49 / (afterLast - beforeSecond)).toInt()
        val highest = (1_000_000_000L * 49 / (beforeLast - afterSecond)).toInt()
        assertTrue("fps $fps outside $lowest..$highest", fps in lowest - 1..highest + 1)
        // The stamps are cleared: the next measure starts again.
        assertEquals(-1, control.calculateFps())
    }

    @Test
    fun vectorsAndRotations() {
        val v = Vector3f(3f, 0f, 4f)
        assertEquals(5f, v.getLength())
        assertEquals(Vector3f(0.6f, 0f, 0.8f), v.normalize())
        assertEquals(Vector3f(1f, 0f, 0f), Vector3f().normalize())
        // vectornoeUmnozenie is a × this, normalized: y.vectornoeUmnozenie(x) = x × y = z.
        assertEquals(Vector3f(0f, 0f, 1f), Vector3f(0f, 2f, 0f).vectornoeUmnozenie(Vector3f(2f, 0f, 0f)))
        assertEquals(HALF_PI, Vector3f(0f, 0f, 5f).ugolMezdeVectorami(Vector3f(2f, 0f, 0f)), 1e-6f)

        // GameRenderer's rotations about Z: a quarter turn takes x to y, its inverse takes x to -y;
        // the row-major matrix and the quaternion agree.
        val quarter = MyQuaternion.fromAngles(0f, 0f, HALF_PI)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), quarter.mult(Vector3f(1f, 0f, 0f)).getPoints(), 1e-6f)
        val m = quarter.inverse().toRotationMatrix4f()
        assertArrayEquals(floatArrayOf(0f, -1f, 0f), floatArrayOf(m[0], m[4], m[8]), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(m[3], m[7], m[11], m[15]), 0f)
        // Half way from no turn to a quarter turn is an eighth turn.
        val eighth = MyQuaternion.fromAngleNormalAxis((PI / 4).toFloat(), Vector3f(0f, 0f, 1f))
        assertTrue(MyQuaternion.IDENTITY.slerp(quarter, 0.5f).equalsEpsilon(eighth, 1e-6f))
        // Angles, matrices and products agree for a general rotation.
        val q = MyQuaternion.fromAngles(0.3f, -0.7f, 1.1f)
        assertArrayEquals(floatArrayOf(0.3f, -0.7f, 1.1f), q.toAngles(null), 1e-5f)
        assertTrue(MyQuaternion.fromMatrix3f(q.toRotationMatrix3f()).equalsEpsilon(q, 1e-6f))
        val x = Vector3f(1f, 0f, 0f)
        val twice = q.mult(q).mult(x)
        assertArrayEquals(q.mult(q.mult(x)).getPoints(), twice.getPoints(), 1e-6f)
        assertArrayEquals(x.getPoints(), q.inverse().mult(q.mult(x)).getPoints(), 1e-6f)
    }

    @Test
    fun rotationsOfNonUnitQuaternionsAndPoints() {
        // A pure z component of 2 is the half turn about z: x goes to -x, z stays.
        val halfTurn = MyQuaternion(0f, 0f, 2f, 0f)
        assertArrayEquals(floatArrayOf(-1f, 0f, 0f), halfTurn.getRotationColumn(0).getPoints(), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f, 1f), halfTurn.getRotationColumn(2).getPoints(), 1e-6f)
        // From a point of length 2 on z to the x axis is a quarter turn.
        val rotation = PointSfer(floatArrayOf(0f, 0f, 2f)).getRotation(Vector3f(1f, 0f, 0f))
        assertEquals(HALF_PI.toDouble(), rotation[3], 1e-6)
    }

    @Test
    fun parsedMeshesTakeATransformMatrix() {
        val moveUp = FloatArray(16)
        Matrix.setIdentityM(moveUp, 0)
        Matrix.translateM(moveUp, 0, 0f, 0f, 5f)
        // One triangle (0,0,0), (1,0,0), (0,1,0), from the text format and from make2.
        val fromText = ParsedMesh.make("0,0,0,100,0,0,0,100,0/0,0,1/0,0/0,0,0,1,0,0,2,0,0/0,1,2/100/1").single()
        val fromShorts = ParsedMesh.make2(
            shortArrayOf(0, 0, 0, 1, 0, 0, 0, 1, 0), shortArrayOf(0, 0, 1), shortArrayOf(0, 0),
            arrayListOf(shortArrayOf(0, 0, 0, 1, 0, 0, 2, 0, 0)), arrayListOf(shortArrayOf(0, 1, 2)), 1f
        ).single()
        for (mesh in listOf(fromText, fromShorts)) {
            mesh.aplyMatrix(moveUp)
            assertArrayEquals(floatArrayOf(1f, 0f, 5f, 1f), mesh.v[1], 1e-6f)
            assertArrayEquals(floatArrayOf(0f, 0f, 1f), mesh.n[0], 1e-6f)
        }
    }

    @Test
    fun cameraMatricesFollowTheirParameters() {
        val vpc = ViewProjectionControl()
        assertEquals(2f, vpc.projection.pm[0], 1e-6f)
        // A wider k shows more: ortho's x scale is 2 / (2 k).
        vpc.projection.k = 2f
        assertEquals(0.5f, vpc.projection.pm[0], 1e-6f)
        vpc.projection.near = 1f
        vpc.projection.far = 10f
        vpc.projection.type = ProjectionType.Persp
        assertEquals(-1f, vpc.projection.pm[11], 0f)
        assertEquals(-1f, vpc.clone().projection.pm[11], 0f)
        // A set projection reaches the product.
        val doubled = vpc.projection.pm.map { it * 2 }.toFloatArray()
        val before = vpc.vpm.clone()
        vpc.projection.pm = doubled
        assertArrayEquals(before.map { it * 2 }.toFloatArray(), vpc.vpm, 1e-5f)
        // rightVec lies on the right of the screen.
        val camera = ViewProjectionControl()
        val right = camera.viewParams.rightVec
        val clip = FloatArray(4)
        Matrix.multiplyMV(clip, 0, camera.vpm, 0, floatArrayOf(right.x, right.y, right.z, 1f), 0)
        assertTrue("clip x ${clip[0]}", clip[0] > 0f)
    }

    @Test
    fun textTexturesTakeTheNextPowerOfTwoAboveTheirProportion() {
        assertEquals(listOf(1, 4, 8, 4096, 1), listOf(0.5f, 3.2f, 4f, 2048f, 4096f).map { TexturesCash.calculateBitmapProporcii(it) })
    }
}
