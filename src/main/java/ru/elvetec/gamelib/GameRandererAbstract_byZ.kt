/*
 * Streams a level into view one integer Z "line" at a time and draws it each frame. Every frame,
 * draw advances the level, lets the subclass place the eye, then computes a line range from eye Z
 * minus createDist to eye Z plus zaSpinoyDist. Lines that left that range are removed and lines
 * that entered it are created, first in every registered SameModelsByOneByZ group and then through
 * the subclass hooks. Groups register themselves in allModelsByOne when constructed and keep nodes
 * per line; transparent nodes go into the shared allTransparent map. SpotLightsByZ is one such
 * group, keeping for each live line the lights within reach, nearest first.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import android.util.SparseArray
import java.util.concurrent.CopyOnWriteArrayList

/**
 * рисовальщик по "мировому Z"
 */
abstract class GameRandererAbstract_byZ(val myRenderer: MyRenderer) : AnyRenderer() {

    /**
     * Hero coordinates copied from the level's gameHero by rememberPositions once per frame,
     * before setEye runs.
     */
    var girlZ = 0f
    var girlX = 0f
    var girlY = 0f

    open var spotLights: SpotLightsByZ? = null

    var frame = 0

    /**
     * Compared by identity with the application's level; a different object triggers a full reset
     * in draw.
     */
    var levelToDraw: LevelAbstract? = null

    /**
     * Interpolated each frame by render quality: with min 20, max 40 and quality 0.5 it is 30, so
     * lines reach 30 below eye Z.
     */
    var createDist = 0.0f
    var createDistMin = 0f
    var createDistMax = 0f
    /**
     * это расстояние "за" героиней, куда "чо нам щас рисовать"?
     */
    var zaSpinoyDist = 6.0f
    /**
     * Line range built in the previous frame; 0..-1 is empty, so nothing is removed on the first
     * pass.
     */
    var startDraw = 0
    var endDraw = -1
    /**
     * Transparent nodes per line Z; SparseArray keeps keys sorted, so drawing walks lines from
     * lowest Z upward.
     */
    var allTransparent = SparseArray<ArrayList<Node>>()
    /**
     * Iteration sees a snapshot, so a group constructed during a loop is only visited from the
     * next loop.
     */
    var allModelsByOne = CopyOnWriteArrayList<SameModelsByOneByZ>()

    abstract fun newLevelCreated()
    override fun draw(frame: Int, frameTimeMs: Long, frameTimeNanoSec: Long) {
        this.frame = frame
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        // On a new level every per-line cache is emptied and the old range is set empty at eye Z,
        // so the whole new range is created below.
        if (levelToDraw !== myRenderer.myApplication.level) {
            levelToDraw = myRenderer.myApplication.level
            allTransparent.clear()
            spotLights?.clear()
            for (sameModelsByOne in allModelsByOne) {
                sameModelsByOne.clear()
            }
            startDraw = viewProjectionControl.viewParams.eyePosition.z.toInt()
            endDraw = startDraw - 1
            newLevelCreated()
        }
        if (levelToDraw != null) {
            levelToDraw!!.stepByTime(frameTimeMs)
            levelToDraw!!.stepByTimeNanoSec(frameTimeNanoSec)
            rememberPositions()
        }
        setEye(frameTimeMs)
        // quality is assumed to lie in 0..1 for the result to stay between createDistMin and
        // createDistMax.
        createDist = createDistMin + myRenderer.renderSpeedControl.quality *
                (createDistMax - createDistMin)
        val finalStartDraw = (viewProjectionControl.viewParams.eyePosition.z - createDist).toInt()
        val finalEndDraw = (viewProjectionControl.viewParams.eyePosition.z + zaSpinoyDist).toInt()
        try {
            // An exception inside this loop is reported and ends the removal pass; the rest of the
            // frame still runs.
            var lineToRemove = startDraw
            while (lineToRemove <= endDraw) {
                // линии вне новой зоны отрисовки удаляются
                if (lineToRemove !in finalStartDraw..finalEndDraw) {
                    removeLine(lineToRemove)
                    allTransparent.remove(lineToRemove)
                    for (sameModelsByOne in allModelsByOne) {
                        sameModelsByOne.removeLine(lineToRemove)
                    }
                }
                lineToRemove++
            }
        } catch (e: Exception) {
            myRenderer.myApplication.myAnalitics.e(e)
        }
        if (finalStartDraw <= finalEndDraw) {
            for (line in finalStartDraw..finalEndDraw) {
                if (!(line in startDraw..endDraw)) {
                    println("createLine $line startDraw=$startDraw endDraw=$endDraw")
                    // Groups create the line before the subclass createLine, so per-line group
                    // data such as the light lists already exists when the subclass fills the
                    // line.
                    for (sameModelsByOne in allModelsByOne) {
                        try {
                            sameModelsByOne.createLine(line)
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            myRenderer.myApplication.myAnalitics.e(t, "createLine in $sameModelsByOne")
                        }

                    }
                    createLine(line)
                }
            }
        }
        for (sameModelsByOne in allModelsByOne) {
            try {
                sameModelsByOne.update()
                sameModelsByOne.update(frameTimeNanoSec)
            } catch (t: Throwable) {
                myRenderer.myApplication.myAnalitics.e(t, "update in $sameModelsByOne")
            }

        }
        drawSameModels(frameTimeNanoSec)
        // Saved only after creation and removal, so the next frame diffs against this frame's
        // range.
        startDraw = finalStartDraw
        endDraw = finalEndDraw
        draw()
        draw(frameTimeNanoSec)
    }

    fun getPositionOnScreen(x: Float, y: Float, groundZ: Float): Vector3f {
        return vectorCrossGroundZ(getScreenVector(x, y), groundZ)
    }


    /**
     * Builds a world direction from the eye through screen point (x, y): the forward vector scaled
     * to the near plane, plus up scaled by heightRatio*2y*k and the vectornoeUmnozenie product of
     * up and forward scaled by weightRatio*2x*k. At x = y = 0 the result is the forward direction.
     */
    fun getScreenVector(x: Float, y: Float): Vector3f {
        val screenVector = Vector3f(viewProjectionControl.viewParams.lookTo)
            .minus(viewProjectionControl.viewParams.eyePosition).normalize()
        screenVector.multiplyByScalar(viewProjectionControl.projection.near)
        val screenYDiff = Vector3f(viewProjectionControl.viewParams.up)
        screenYDiff.multiplyByScalar(myRenderer.heightRatio * (2 * y * viewProjectionControl.projection.k))
        val screenXDiff = viewProjectionControl.viewParams.up.vectornoeUmnozenie(screenVector)
        screenXDiff.normalize()
        screenXDiff.multiplyByScalar(myRenderer.weightRatio * (2 * x * viewProjectionControl.projection.k))
        screenVector.add(screenXDiff)
        screenVector.add(screenYDiff)
        screenVector.normalize()
        return screenVector
    }


    open fun rememberPositions() {
        val level = levelToDraw
        if (level != null) {
            val girl = level.gameHero
            if (girl != null) {
                girlX = girl.x
                girlY = girl.y
                girlZ = girl.z
            }
        }
    }

    /**
     * Extends the ray from the eye until it drops to groundZ: with eye Z 10, groundZ 0 and
     * direction Z -0.5 the scale is 20. The returned Z is set to groundZ directly, not computed.
     */
    fun vectorCrossGroundZ(screenVector: Vector3f, groundZ: Float): Vector3f {
        val result = Vector3f(screenVector)
        var upperLength = (viewProjectionControl.viewParams.eyePosition.z - groundZ)
        val scale = upperLength / (-result.z)
        result.multiplyByScalar(scale)
        return Vector3f(
            viewProjectionControl.viewParams.eyePosition.x + result.x,
            viewProjectionControl.viewParams.eyePosition.y + result.y,
            groundZ
        )
    }


    abstract fun draw()

    open fun drawSameModels(frameTimeNanoSec: Long) {
        drawNoTranspartntSameModels()
        drawTransparentSameModels()
    }


    open fun draw(frameTimeNanoSec: Long) {

    }

    fun drawNoTranspartntSameModels() {
        for (sameModelsByOne in allModelsByOne) {
            sameModelsByOne.drawNoTransparent()
        }
    }

    /**
     * Culling is switched off for all transparent nodes so back faces show, then switched on
     * again; each node is drawn by the program stored on it by addLineTransparent.
     */
    fun drawTransparentSameModels(vpc: ViewProjectionControl = viewProjectionControl) {
        if (allTransparent.size() > 0) {
            GLES20.glDisable(GLES20.GL_CULL_FACE)
            for (i in 0 until allTransparent.size()) {
                for (node in allTransparent.valueAt(i)) {
                    (node.getExtra(Node.ExtraValues.Program) as AnyProgram).drawNode(node, vpc)
                }
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE)
        }
    }

    open fun drawSameModels() {
        drawNoTranspartntSameModels()
        drawTransparentSameModels()
    }

    /**
     * Runs after rememberPositions and before the range is computed, so an eye set here decides
     * which lines are created.
     */
    open fun setEye(frameTimeMs: Long) {

    }

    abstract fun createLine(z: Int)

    abstract fun removeLine(z: Int)

    inner class NearFirstComparator<Array> : Comparator<FloatArray> {
        var point = 0

        // Orders arrays by distance of their index 2 value from point, nearest first; equal
        // distances compare as 0.
        override fun compare(spotLight0: FloatArray, spotLight1: FloatArray): Int {
            var diff1 = Math.abs(point - spotLight0[2])
            var diff2 = Math.abs(point - spotLight1[2])
            if (diff1 == diff2) return 0
            else if (diff1 > diff2) return 1
            else return -1
        }
    }

    /**
     * 1 класс - 1 моделька!
     */
    inner abstract class SameModelsByOneByZ {
        /**
         * One node per line Z; addLine replaces any node already stored for that line.
         */
        var noTransparent = SparseArray<Node>()

        init {
            allModelsByOne.add(this)
        }

        abstract val program: AnyProgram?


        open fun drawNoTransparent(vpc: ViewProjectionControl = viewProjectionControl) {
            //рисуем в line-е всё непрозрачное
            if (noTransparent.size() > 0) {
                // The first node's showBackFaces decides culling for the whole group. Nodes are
                // drawn from the highest line Z down.
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE)
                }
                for (i in (0 until noTransparent.size()).reversed()) {
                    program?.drawNode(noTransparent.valueAt(i), vpc)
                }
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE)
                }
            }

        }

        open fun addLine(z: Int, node: Node) {
            noTransparent.put(z, node)
        }

        /**
         * Transparent nodes share per-line lists across groups; the program is attached to the
         * node so the shared draw loop can find it.
         */
        fun addLineTransparent(z: Int, node: Node) {
            var list = allTransparent.get(z)
            if (list == null) {
                list = ArrayList()
                allTransparent.put(z, list)
            }
            list.add(node)
            val program = this.program
            if (program != null) {
                node.putExtra(Node.ExtraValues.Program, program)
            }
        }

        open fun clear() {
            noTransparent.clear()
        }

        open fun removeLine(z: Int) {
            noTransparent.remove(z)
        }

        abstract fun createLine(z: Int)

        open fun update() {
        }

        open fun update(frameTimeNanoSec: Long) {
        }

        /**
         * Used as context in analytics reports when a group's createLine or update fails.
         */
        override fun toString(): String {
            val s = StringBuilder()
            s.append("SameModelsByOne.")
            val program = this.program
            if (program != null) {
                s.append("\nprogram=${program.name}")
            }
            if (noTransparent.size() > 0) {
                s.append("\nnoTransparent=${noTransparent.valueAt(0)}")
            }
            return s.toString()
        }
    }

    inner class SpotLightsByZ(override val program: AnyProgram?) : SameModelsByOneByZ() {
        var maxPower = 0
        // свет: x, y, z, power, r, g, b, a, z
        var lights = SparseArray<FloatArray>()
        /**
         * For each live line, lights within maxPower lines of it, sorted by distance of their line
         * (index 8) from this line, nearest first.
         */
        var lightsNear = SparseArray<ArrayList<FloatArray>>()

        fun addLight(x: Float, y: Float, z: Int, color: FloatArray, power: Float, maxPower: Int) {
            if (lightsNear.get(z) == null) {
                Exception("WTF0").printStackTrace()
            }
            if (lights.get(z) != null) {
                Exception("WTF1").printStackTrace()
            }
            this.maxPower = Math.max(this.maxPower, maxPower)
            var spotLight = floatArrayOf(x, y, z.toFloat(), power, color[0], color[1], color[2], color[3], z.toFloat())
            lights.put(z, spotLight)
            for (around in z - maxPower..z + maxPower) {
                var slHere = lightsNear.get(around)
                if (slHere != null) {
                    slHere.add(spotLight)
                    if (slHere.size > 1) {
                        slHere.sortBy { Math.abs(around - it[8]) }
                    }
                    check(slHere, around)
                }
            }
        }

        /**
         * Diagnostic only: prints a stack trace when any entry is nearer to z than the first, and
         * never changes the list.
         */
        fun check(slHere: ArrayList<FloatArray>, z: Int) {
            for (i in 1..slHere.size - 1) {
                var nearestDist = Math.abs(z - slHere.get(0)[2])
                var dist = Math.abs(z - slHere.get(i)[2])
                if (dist < nearestDist) {
                    Throwable("WTF5").printStackTrace()
                }
            }
        }

        override fun clear() {
            lightsNear.clear()
            lights.clear()
        }

        /**
         * Collects stored lights within the field maxPower of z, so lights added before this line
         * existed are picked up.
         */
        override fun createLine(z: Int) {
            if (lightsNear.get(z) != null) {
                Throwable("WTF4").printStackTrace()
            }
            val list = ArrayList<FloatArray>()
            for (around in z - maxPower..z + maxPower) {
                var spotLight = lights.get(around)
                if (spotLight != null) {
                    list.add(spotLight)
                }
            }
            if (list.size > 1) {
                list.sortBy { Math.abs(z - it[8]) }
            }
            check(list, z)
            lightsNear.put(z, list)
        }

        fun get(z: Int): ArrayList<FloatArray> {
            return lightsNear.get(z)
        }

        /**
         * Scans with the field maxPower, which is at least any reach used in addLight, so every
         * list holding this light is cleared of it.
         */
        fun removeLight(z: Int) {
            val spotLight = lights.get(z)
            if (spotLight == null) {
                return
            }
            for (around in z - maxPower..z + maxPower) {
                lightsNear.get(around)?.remove(spotLight)
            }
            lights.remove(z)
        }

        /**
         * Removes the light on this line from its neighbours before dropping the line's own list.
         */
        override fun removeLine(z: Int) {
            if (lightsNear.get(z) == null) {
                Throwable("WTF3").printStackTrace()
            }
            removeLight(z)
            lightsNear.remove(z)
        }

    }
}
