/*
 * Builds a seeded zigzag road of steps with occasional bonus pickups and their colored lights,
 * then moves a hero along it every frame. createLevel fills allSteps, allBonuses and
 * allBonusLights, keyed by row index. The Girl hero reads these maps to decide when she falls,
 * collects a bonus or reaches the end. Level.stepByTime forwards each frame to her, and gameOver,
 * win and restore record results or place her back on a step. Girl must be built after
 * createLevel, because her starting direction comes from steps 0 and 1.
 */
package velravan.alexey.princess

import android.util.Log
import android.util.SparseArray
import java.util.Random
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ru.elvetec.gamelib.GameHero
import ru.elvetec.gamelib.LevelAbstract
import ru.elvetec.gamelib.LevelResults
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.MyApplication
import ru.elvetec.gamelib.MyColors
import ru.elvetec.gamelib.MyThreads
import ru.elvetec.gamelib.Paint
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.Vector3f

class Level(level: Int, myApplication: MyApplication) : LevelAbstract(level, myApplication) {

    private var _levelResults: LevelResults? = null

    var levelSize = 0
    val allSteps = SparseArray<Vector3f>()
    val allBonuses = SparseArray<Vector3f>()
    var roadH = 10f
    val allBonusLights=SparseArray<FloatArray>()
    private val colorScale=2f

    inner class Girl : GameHero() {
        var stepDist1Sec: Float
        var speed = 1f
        private var lastFrameTime = System.nanoTime()
        @Volatile
        var turnRight = false
        init{
            // Speed in units per second grows with the level id. Level 0 gives 0.04*33 = 1.32, and
            // level 10 gives 0.044*33 = 1.452.
            stepDist1Sec = (levelId * 0.0004f + 0.04f) * 33
            z = roadH
            size = 0.8f
            val p1 = allSteps[1]
            if (p1 != null)
                // She faces right when step 1 lies at a larger x than step 0. If either step is
                // missing, turnRight stays false.
                allSteps[0]?.let{p0-> turnRight = p1.x > p0.x}

        }

        private fun checkBonus() {
            // Bonuses are keyed by the rounded row, so only the bonus on the nearest row is
            // tested. It is picked up when the straight-line distance is under 0.4.
            if (allBonuses[y.roundToInt()] != null) {
                val p = allBonuses[y.roundToInt()]
                if (p != null && hypot(x.toDouble() - p.x, y.toDouble() - p.y) < 0.4f) {
                    val t = System.nanoTime()
                    levelScore++
                    allBonuses.remove(y.roundToInt())
                    allBonusLights[y.roundToInt()][3] = 0f
                    MyThreads.runItParallelThread { GameActivity.BONUS?.play(0.5f, 1) }
                    (myApplication.myRenderer.gameRenderer as GameRenderer).getBonus(y.roundToInt())
                    println("checkBonus takeBonus spended=" + (System.nanoTime() - t) / 1000000f + "ms")
                }
            }
        }

        // The hero falls off only when she is too far from both the current and the next step
        private fun checkStep() {
            allSteps[y.toInt()]?.let {p0->
                if (abs(y - y.toInt()) + abs(x - p0.x) > 1.05f) {
                    allSteps[y.toInt() + 1]?.let {p1->
                        if (abs(y - (y.toInt() + 1)) + abs(x - p1.x) > 1.05f && !isGameOver())
                            gameOver()
                    }
                }
            }
            // Passing the row of the last step, levelSize-1, counts as a win.
            if (!isGameOver() && y > levelSize - 1)
                win()
        }

        override fun stepByTime(frameTimeMs: Long) {
            if (!isPlayInProgress() || z < -10f)
                return
            // The frame time is capped at 60 ms so a stall cannot move her far in one frame. At
            // level 0 with a 33 ms frame and speed 1, dist = 0.033*1.32 ≈ 0.0436.
            val deltaTime = min(frameTimeMs.toFloat(),60f)
            val dist = deltaTime / 1000f * stepDist1Sec * speed

            (myApplication.myRenderer.gameRenderer as GameRenderer).girlSled?.let { s ->
                var j = s.nodes.size
                // The loop walks sled nodes from the last down to index 1, so node 0 is never
                // aged. Only the last node's progress advances. It is scaled by sqrt(2) because
                // each move adds dist to both x and y, a diagonal path.
                while (--j > 0) {
                    val p = s.nodes[j]
                    if (j == s.nodes.size - 1) {
                        if (p.progressFrom_0_to_1 < 1f) {
                            p.progressFrom_0_to_1 = min(
                                1f,
                                p.progressFrom_0_to_1 + dist / s.length * sqrt(2.0).toFloat()
                            )
                        }
                    }
                    p.iskriSize -= 0.0002f
                    if (p.iskriSize <= 0f) {
                        // Walking backwards means removing this node does not shift the nodes
                        // still to be visited.
                        s.nodes.remove(p)
                    }
                }
            }

            lastFrameTime = System.nanoTime()
            if (isGameOver()) {
                // After a loss she keeps sliding, slows by 5% per frame and sinks; stepByTime
                // stops updating her once z drops below -10. After a win she slides on until 4
                // rows past the end.
                if (!isWin()) {
                    speed *= 0.95f
                    y += dist
                    if (turnRight)
                        x += dist
                    else
                        x -= dist
                    // The coerce applies to the product before negation, so the fall is at least
                    // 0.1 per frame. It grows with depth below the road: at z=5 with a 33 ms
                    // frame, dz = -(0.2*5) = -1.
                    val dz = -(0.2f * (roadH - z)*frameTimeMs.toFloat()/33).coerceAtLeast(0.1f)
                    // The sound and drop fire once, on the frame where z crosses 0 from above.
                    if (z >=0 && z + dz<0) {
                        GameActivity.FAIL?.play(1f, 10)
                        (myApplication.myRenderer.gameRenderer as GameRenderer).addDrop(x, this.y, 1f)
                    }
                    z += dz
                } else {
                    if (y < levelSize + 4) {
                        y += dist
                        if (turnRight)
                            x += dist
                        else
                            x -= dist
                    }
                }
            } else {
                y += dist
                if (turnRight)
                    x += dist
                else
                    x -= dist
                checkStep()
                checkBonus()
            }
        }
    }

    init {
        winDelaySec = 4f
        gameOverDelaySec = 1f
        Log.e("", "new game$level")
        createLevel(levelId)
        // This is read before any pickup, so it holds the level's total number of bonuses.
        bonusesCount = allBonuses.size()
        gameHero=Girl()
    }

    private fun createLevel(levelId: Int) {
        // Level 0 has 50 steps, and each further level adds 10.
        levelSize = levelId * 10 + 50
        var left = false


        var prevStepPositionX: Float = 0f
        var p = Vector3f(prevStepPositionX, 0f, roadH)
        allSteps.put(0, p)
        var n = 0
        var lastBonusN = 0
        // Seeding with the level id gives the same step and bonus layout every time that level is
        // built.
        val rand = Random(levelId.toLong())
        while (++n < levelSize) {
            // The last steps keep the previous direction
            val nextBoolean = rand.nextBoolean()
            if (n < levelSize - 3) left = nextBoolean
            // Each step is one unit further in y and one unit left or right in x, matching the
            // hero's diagonal movement.
            p = Vector3f(
                p.x + (if (left) 1 else -1),
                n.toFloat(),
                roadH
            )
            allSteps.put(n, p)
            // A bonus needs a row after 10, a gap of at least 3 rows from the previous one, a row
            // outside the last 3, and a 20% draw.
            if (n > 10 && n - lastBonusN > 2 && n < levelSize - 3 && rand.nextFloat() > 0.8f) {
                allBonuses.put(n, p)

                val color = MyColors.getRandomColor()

                // The entry holds position, lightDist, then RGB scaled by colorScale, with the
                // fourth channel unscaled.
                allBonusLights.put(
                    n,
                    floatArrayOf(p.x, n.toFloat(), p.z, lightDist, color[0]*colorScale, color[1]*colorScale, color[2]*colorScale, color[3])
                )
                lastBonusN = n
            }
        }

    }

    override fun gameOver(){
        super.gameOver()
        // A loss records the score and the total, but no new achievements.
        _levelResults = LevelResults(false,levelScore, bonusesCount,emptyList())
    }
    override fun getLevelResults(): LevelResults? = _levelResults

    override fun restore() {
        status = LevelStatus.Pause
        val hero = gameHero!!
        // The hero goes back to the step of her current row, or to the last step if that row has
        // none. The level is then paused and her speed reset.
        val p = allSteps.get(hero.y.toInt()) ?: allSteps.get(levelSize - 1)
        with(hero){
            y = p.y
            x = p.x
            z = p.z
        }
        myApplication.myRenderer.interface3D.nextFragment = myApplication.myRenderer.interface3D.pause
        (gameHero as Girl).speed = 1f
        // If there is no next step, turnRight keeps its old value.
        allSteps.get(gameHero!!.y.toInt() + 1)?.let {
            (gameHero as Girl).turnRight = it.x > p.x
        }
    }

    override fun stepByTime(frameTimeMs: Long){
        super.stepByTime(frameTimeMs)
        gameHero?.stepByTime(frameTimeMs)
    }

    override fun win() {
        val paint =
            (myApplication.myRenderer.interface3D.paint as KotlinPaint)
        // Available buttons are snapshotted before super.win, so the buttons it unlocks can be
        // found by difference.
        val achievementButtons = ArrayList<Paint.EachSelectableButton>()
        paint.selectableArrays.forEach{
            sa->
            sa.selectableButtons.forEach{
                if (it.isAvailable())
                    achievementButtons.add(it)
            }
        }
        MyThreads.runItParallelThread { GameActivity.WIN?.play(0.5f, 10) }
        val p0 = allSteps.get(levelSize - 2)!!
        val p1 = allSteps.get(levelSize - 1)!!
        // A negative dx means the last step lies to the right of the one before it.
        val dx = p0.x - p1.x
        (gameHero as Girl).turnRight = dx < 0
        super.win()
        val newAchieves = ArrayList<TexturesCash.Texture>()
        paint.selectableArrays.forEach{
                sa->
            sa.selectableButtons.forEach{
                if (it.isAvailable()&&!achievementButtons.contains(it))
                    newAchieves.add(it.layers.last().texture!!)
            }
        }
        // The level counts as won only if super.win left the status at Win.
        _levelResults=LevelResults(status == LevelStatus.Win, levelScore, bonusesCount, newAchieves)
    }

    companion object{
        /**
         * Stored as element 3 of each bonus light and zeroed when that bonus is taken.
         */
        const val lightDist = 1.2f
    }
}
