/*
 * Drives per-frame rendering of a level laid out in integer lines along y. Each frame it resets
 * its caches when the application's level object changes, advances the level, places the eye, then
 * keeps a window of lines from just behind the eye to a quality-scaled distance ahead. Lines
 * leaving the window are removed from the subclass, the transparent map and every registered
 * SameModelsByOne; lines entering it are created in each. SameModelsByOne instances register
 * themselves on construction and hold opaque nodes per line, while transparent nodes go into one
 * shared map drawn after them. SpotLights keeps light arrays per line plus cached, nearest-first
 * lists of the lights near each line.
 */
package ru.elvetec.gamelib

import android.opengl.GLES20
import android.util.SparseArray
import java.util.Random
import kotlin.math.abs
import kotlin.math.max

abstract class GameRandererAbstract(var myRenderer: MyRenderer) : AnyRenderer() {

    abstract fun newLevelCreated()
    abstract fun createLine(y: Int)
    abstract fun removeLine(y: Int)

    var random = Random()
    var frameTimeMs: Long = 0

    /**
     * startDraw..endDraw is the line window of the previous frame; 0..-1 is an empty range, so the
     * first frame removes nothing and creates every line of its window.
     */
    var startDraw = 0
    var endDraw = -1
    /**
     * Transparent nodes keyed by line number, filled by addLineTransparent of any SameModelsByOne
     * and emptied line by line as lines leave the window.
     */
    var allTransparent = SparseArray<ArrayList<Node>>()
    var allModelsByOne = ArrayList<SameModelsByOne>()
    open var spotLights: SpotLights? = null


    open fun draw() {
    }

    override fun draw(frame: Int, frameTimeMs: Long, frameTimeNanoSec: Long) {
        this.frame = frame
        this.frameTimeMs = frameTimeMs
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        // Identity comparison: a new level object resets all per-line state and calls
        // newLevelCreated before any line is created for it.
        if (levelToDraw !== myRenderer.myApplication.level) {
            levelToDraw = myRenderer.myApplication.level
            allTransparent.clear()
            spotLights?.clear()
            for (all in allModelsByOne) {
                all.clear()
            }
            startDraw = 0
            endDraw = -1

            newLevelCreated()
        }
        if (levelToDraw != null) {
            levelToDraw!!.stepByTime(frameTimeMs)
            levelToDraw!!.stepByTimeNanoSec(frameTimeNanoSec)
            rememberPositions()
        }
        setEye(frameTimeMs)
        // Linear blend by quality, e.g. min 20, max 60 and quality 0.5 give 40 lines ahead.
        createDist = createDistMin + (createDistMax - createDistMin) * myRenderer.renderSpeedControl.quality

        // toInt truncates toward zero: eye y 10.7 with zaSpinoyDist 6 gives 4, and with createDist
        // 40 the far end is 50.
        var drawY1 = (viewProjectionControl.viewParams.eyePosition.y - zaSpinoyDist).toInt()
        var drawY2 = (viewProjectionControl.viewParams.eyePosition.y + createDist).toInt()


        //удалим то что больше ненадо
        try {
            // The try wraps the whole loop, so one failing line stops removal of the lines after
            // it in this frame.
            for (i1 in startDraw..endDraw) {
                if (i1 < drawY1 || i1 > drawY2) {
                    //удаляем и с конца и с начала
                    removeLine(i1)
                    allTransparent.remove(i1)
                    for (all in allModelsByOne) {
                        all.removeLine(i1)
                    }
                }
            }
        } catch (e: Exception) {
            myRenderer.myApplication.myAnalitics.e(e)
        }
        //добавим то что нового в зоне прорисовки

        for (i1 in drawY1..drawY2) {
            // Only lines new to the window are created; lines kept from the previous frame stay as
            // they are. Each model set's failure is logged on its own, so the others still get the
            // line.
            if (i1 < startDraw || i1 > endDraw) {
                for (all in allModelsByOne) {
                    try {
                        all.createLine(i1)
                    } catch (e: Throwable) {
                        myRenderer.myApplication.myAnalitics.e(e, "createLine in " + all)
                    }
                }
                createLine(i1)
            }
        }

        for (all in allModelsByOne) {
            try {
                all.update(frameTimeNanoSec)
            } catch (e: Throwable) {
                myRenderer.myApplication.myAnalitics.e(e, "update in " + all)
            }
        }

        drawSameModels()


        // Stored after creation, so during the createLine calls startDraw still holds the previous
        // frame's start, which SpotLights.addLight compares against.
        startDraw = drawY1;
        endDraw = drawY2;
        draw()
        draw(frameTimeNanoSec)
    }

    /**
     * Number of lines kept behind the eye's y.
     */
    var zaSpinoyDist = 6f
    var createDistMax: Float = 0f
    var createDistMin: Float = 0f
    var createDist = 0f
    var levelToDraw: LevelAbstract? = null

    open fun setEye(frameTimeMs: Long) {
    }


    open fun draw(frameTimeNanoSec: Long) {
    }

    /**
     * Copy of the hero position taken by rememberPositions after the level has stepped in this
     * frame.
     */
    var girlX = 0f
    var girlY = 0f
    var girlZ = 0f
    var frame = 0
    fun drawNoTranspartntSameModels() {
        for (all in allModelsByOne) {
            all.drawNoTransparent();
        }
    }

    open fun drawSameModels() {
        drawNoTranspartntSameModels()
        drawTransparentSameModels()
    }

    /**
     * SparseArray keeps its keys ascending, so this draws from the highest line number down, and
     * within a line from the last added node back. Each node needs the Program extra set by
     * addLineTransparent; without it the cast throws.
     */
    fun drawTransparentSameModels(vpc: ViewProjectionControl = viewProjectionControl) {
        if (allTransparent.size() > 0) {
            for (i1 in allTransparent.size() - 1 downTo 0) {
                val nodes = allTransparent.valueAt(i1)

                for (i2 in nodes.size - 1 downTo 0) {
                    val node = nodes.get(i2)
                    val program = node.getExtra(Node.ExtraValues.Program) as AnyProgram
                    program.drawNode(node, vpc)
                }
            }
        }
    }


    open fun rememberPositions() {
        levelToDraw?.gameHero?.let {
            girlX = it.x
            girlY = it.y
            girlZ = it.z
        }
    }

    /**
     * Scales the direction so its z equals groundZ minus eye z, then offsets it from the eye,
     * giving where the ray meets the plane z = groundZ. E.g. eye z 10, groundZ 0, direction z -2:
     * the factor is 5 and z becomes -10. A direction with z 0 yields infinite or NaN coordinates.
     */
    fun vectorCrossGroundZ(screenVector: Vector3f, groundZ: Float): Vector3f {
        var vector = Vector3f(screenVector)
        vector.multiplyByScalar((viewProjectionControl.viewParams.eyePosition.z - groundZ) / -vector.z)
        vector = Vector3f(
            viewProjectionControl.viewParams.eyePosition.x + vector.x,
            viewProjectionControl.viewParams.eyePosition.y + vector.y,
            groundZ
        )
        return vector
    }

    var nearFirstComparator = NearFirstComparator<Array<Float>>()

    /**
     * Per-line opaque nodes of one kind of model, drawn with its program. The init block adds
     * every instance to allModelsByOne, so the renderer creates, removes, updates, draws and
     * clears its lines with no further wiring.
     */
    inner abstract class SameModelsByOne() {
        var noTransparent = SparseArray<Node>()
        var noTransparentArrays = SparseArray<ArrayList<Node>>()

        /**
        y       - line number
        node    - додется сразу как nonTransparent
         */
        fun addLine(y: Int, node: Node) {
            // One node per line; a second call for the same y replaces the first.
            noTransparent.put(y, node)
        }

        fun addLineArray(y: Int, nodes: ArrayList<Node>) {
            noTransparentArrays.put(y, nodes)
        }

        fun addLineTransparent(y: Int, node: Node) {
            var nodes = allTransparent.get(y)
            if (nodes == null) {
                nodes = ArrayList<Node>()
                allTransparent.put(y, nodes)
            }
            nodes.add(node)
            program?.let {
                node.putExtra(Node.ExtraValues.Program, it)
            }
        }

        open fun drawNoTransparent(vpc: ViewProjectionControl = viewProjectionControl) {
            if (noTransparent.size() > 0) {
                // Back-face culling is decided by the first node alone and applies to every node
                // of this set; it is turned back on afterwards because draw enables it for the
                // frame. With a null program nothing is drawn, but culling is still toggled.
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE)
                }

                program?.let {
                    for (i1 in 0 until noTransparent.size()) {
                        it.drawNode(noTransparent.valueAt(i1), vpc)
                    }
                }
                if (noTransparent.valueAt(0).model3D_0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE)
                }
            }
            if (noTransparentArrays.size() > 0) {
                // Only the first line's list is checked for emptiness, and its first node picks
                // the culling mode for all lists.
                if (noTransparentArrays.valueAt(0).isNotEmpty()) {
                    if (noTransparentArrays.valueAt(0)[0].model3D_0.showBackFaces) {
                        GLES20.glDisable(GLES20.GL_CULL_FACE)
                    }

                    program?.let {
                        for (i1 in 0 until noTransparentArrays.size()) {
                            val nodes = noTransparentArrays.valueAt(i1)
                            for (i2 in 0 until nodes.size)
                                it.drawNode(nodes.get(i2), vpc)
                        }
                    }
                    if (noTransparentArrays.valueAt(0)[0].model3D_0.showBackFaces) {
                        GLES20.glEnable(GLES20.GL_CULL_FACE)
                    }
                }
            }
        }


        open fun clear() {
            noTransparent.clear()
            noTransparentArrays.clear()
        }

        abstract fun createLine(y: Int)
        open fun removeLine(y: Int) {
            noTransparent.remove(y)
            noTransparentArrays.remove(y)
        }

        open fun update(frameTimeNanoSec: Long) {
        }

        abstract val program: AnyProgram?

        init {
            allModelsByOne.add(this)
        }

        override fun toString(): String {
            val sb = StringBuilder("SameModelsByOne.")
            program?.let { sb.append("\nprogram=").append(it.name) }
            if (noTransparent.size() > 0) sb.append("\nnoTransparent=" + (noTransparent.valueAt(0).toString()))
            return sb.toString()
        }


    }

    /**
     * Orders light arrays by how far their line (element 1) is from point, nearest first; equal
     * distances compare as 0. With point 10, a light at 12 (distance 2) comes before one at 7
     * (distance 3).
     */
    inner class NearFirstComparator<Array> : Comparator<FloatArray> {

        var point = 0

        override fun compare(spotLight0: FloatArray, spotLight1: FloatArray): Int {
            var point1 = spotLight0[1]
            var point2 = spotLight1[1]
            var dist1 = abs(point - point1)
            var dist2 = abs(point - point2)

            if (dist1 == dist2) return 0
            if (dist1 > dist2) return 1
            return -1

        }
    }

    /**
     * Has no program, so the inherited drawNoTransparent draws nothing; it only supplies lights
     * per line.
     */
    inner class SpotLights : SameModelsByOne() {
        override val program: AnyProgram? = null

        //0 - x,y,z,power,r,g,b,a
        var lights = SparseArray<FloatArray>()
        var lightsNear = SparseArray<ArrayList<FloatArray>>()
        /**
         * Largest reach passed to addLight so far; it never decreases.
         */
        var maxPower = 0
        fun addLight(x: Float, y: Int, z: Float, color: FloatArray, power: Float, maxPower: Int) {
            this.maxPower = max(this.maxPower, maxPower)
            //область на каждую эту лампу -
            //y+-maxPower
            //все сюда попадающие точки в буфере
            var spotLight = floatArrayOf(x, y.toFloat(), z, power, color[0], color[1], color[2], color[3])
            // A light already on this line is overwritten in place, so the same array stays
            // referenced from the near lists that hold it.
            if (lights.get(y) != null) {
                System.arraycopy(spotLight, 0, lights[y], 0, spotLight.size)
                spotLight = lights[y]
            } else {
                lights.put(y, spotLight)
            }
            // Here maxPower is the parameter, which shadows the field, so the range uses this
            // call's reach. Lines below startDraw that have no list yet are skipped; get builds
            // them on demand.
            for (i1 in y - maxPower..y + maxPower) {
                var near = lightsNear.get(i1)
                if (near == null) {
                    if (i1 >= startDraw) {
                        near = ArrayList()
                        lightsNear.put(i1, near)
                        near.add(spotLight)
                        nearFirstComparator.point = i1
                        near.sortWith(nearFirstComparator)
                    }
                } else {
                    // A reused array may already be in this list; it is only sorted again then.
                    if (!near.contains(spotLight)) near.add(spotLight)
                    nearFirstComparator.point = i1
                    near.sortWith(nearFirstComparator)
                }
            }
        }

        override fun clear() {
            lightsNear.clear()
            lights.clear()
        }

        fun get(y: Int): ArrayList<FloatArray> {
            //collect the lights near this line on first request, nearest first
            if (lightsNear.get(y) == null) {
                lightsNear.put(y, ArrayList<FloatArray>())
                for (i1 in y - maxPower..y + maxPower) {
                    var arr = lights.get(i1)
                    if (arr != null)
                        lightsNear.get(y).add(arr)
                }
                nearFirstComparator.point = y
                lightsNear.get(y).sortWith(nearFirstComparator)
            }
            return lightsNear.get(y);
        }

        fun removeLight(y: Int) {
            var arr = lights.get(y)
            if (arr == null) return
            // Uses the field maxPower, which is at least the reach this light was added with, so
            // every list it was put into is covered.
            for (i1 in y - maxPower..y + maxPower) {
                lightsNear.get(i1)?.remove(arr)
            }
        }

        /**
         * Also drops this line's own cached list, so a later get rebuilds it.
         */
        override fun removeLine(y: Int) {
            removeLight(y)
            lightsNear.remove(y)
        }

        override fun createLine(y: Int) {


        }

    }


}
