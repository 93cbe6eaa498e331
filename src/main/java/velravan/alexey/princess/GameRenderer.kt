/*
 * Builds and draws one level scene on top of GameRandererAbstract. init creates every shader
 * program once in AllPrograms and then the feature renderers (water, decor, coins, road steps,
 * point particles, trail and castle), which read shared state from it. The SameModelsByOne
 * subclasses turn level rows into nodes in createLine, move or sink them in update, and
 * drawSameModels draws water, horizon, the base groups, the girl and the particles in that order.
 * Small float arrays (pelena, timeArray, dropArrays, castleTurnMat) are handed to programs by
 * reference and rewritten each frame, so programs see new values without being rebuilt. Coin
 * pickups arrive through getBonus and are handled on the next coin update, while sinking steps
 * feed water drops through addDrop.
 */
package velravan.alexey.princess

import android.opengl.GLES20
import android.util.SparseArray
import velravan.alexey.princess_core.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.GLESProgramFactory
import ru.elvetec.gamelib.GameRandererAbstract
import ru.elvetec.gamelib.HALF_PI
import ru.elvetec.gamelib.Iskri
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Model3D
import ru.elvetec.gamelib.MyQuaternion
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.MyThreads
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.PointIskri
import ru.elvetec.gamelib.ProjectionType
import ru.elvetec.gamelib.RenderSpeedControl_ByFPS_Steps
import ru.elvetec.gamelib.TexturedColoredAmbilightByNormalPelena1SpotLight
import ru.elvetec.gamelib.TexturedColoredAmbilightPelena
import ru.elvetec.gamelib.TexturedColoredPelenaSkipTransparent
import ru.elvetec.gamelib.TexturedColoredPelenaSkipTransparentColorTurn
import ru.elvetec.gamelib.TexturedColoredSubpos
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.Vector3f
import ru.elvetec.gamelib.ViewProjectionControl
import ru.elvetec.gamelib.WaterProgram
import ru.elvetec.gamelib.WaterProgramNDropFragment
import ru.elvetec.girl_princess1.GirlRenderer

/**
 * Several members cast myRenderer.renderSpeedControl to RenderSpeedControl_ByFPS_Steps without a
 * check, so any other speed control makes them throw.
 */
class GameRenderer(myRenderer: MyRenderer) : GameRandererAbstract(myRenderer) {
    /**
     * Half-height of the row window a bonus light reaches: rows y-2..y+2 get the light in
     * RoadSteps.createLine and lose it again on pickup.
     */
    val maxLightDist = 2 //2 - значит квадрат 5 в высоту
    val ambilightVec = Vector3f(0.6f, -1.0f, -0.2f)
    private val maxLight = 1.9f
    private val deltaLight = 1.4f
    /**
     * Normal modifier built from ambilightVec, maxLight and deltaLight; it is applied when
     * RoadSteps loads its step cube.
     */
    val setNormals = Model3D.getFunNormalsModifierAmbilight(ambilightVec, maxLight, deltaLight)
    /**
     * Number of drop slots; addDrop always builds three entries and the multi-drop water program
     * is created with dropsCount = 3, so these must agree.
     */
    val dropsMax = 3

    /**
     * init creates this first, because RoadSteps and PointIskri read allPrograms while they are
     * being constructed.
     */
    inner class AllPrograms {
        /**
         * One-element array shared by reference with several programs; drawSameModels overwrites
         * element 0 with createDist * 0.85 each frame, so 50 only holds until the first frame.
         */
        val pelena = floatArrayOf(50f)
        val dropSize = 24f

        /**
         * Shared with both water programs; drawSameModels writes a phase here that climbs from 0
         * to 2π every 2000 ms.
         */
        val timeArray = floatArrayOf(0f)
        /**
         * Element 0 is the drop list, each entry float[4] as x, y, current amplitude, target
         * power. addDrop swaps the list inside this same array, so the water programs that were
         * given the array see the new list.
         */
        var dropArrays = arrayOf<List<FloatArray>>(
            mutableListOf<FloatArray>().apply {
                for (i in 0 until dropsMax) {
                    this.add(floatArrayOf(0f, 0f, 0f, 0f))
                }
            }

        )
        var texturedColoredAmbilightByNormalPelena1SpotLight = TexturedColoredAmbilightByNormalPelena1SpotLight(myRenderer, pelena)

        private val water3DropsFragment = WaterProgramNDropFragment(myRenderer, timeArray, dropArrays, dropsCount = 3)
        val water1DropsFragment = WaterProgramNDropFragment(myRenderer, timeArray, dropArrays, dropsCount = 1)
        /**
         * Indexed by currentStep: steps 0 and 1 get the one-drop shader, higher steps the
         * three-drop one. Water.draw indexes it directly, so currentStep must stay below steps.
         */
        var dropPrograms = (0 until (myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).steps).map { if (it == 0 || it == 1) water1DropsFragment else water3DropsFragment }

        var groundWater = WaterProgram(myRenderer, timeArray)
        var bonusProgram = TexturedColoredAmbilightPelena(myRenderer, ambilightVec, pelena, 1.2f, 1f)
        var textured_Colored_Subframes = TexturedColoredSubpos(myRenderer)
        var iskri = Iskri(myRenderer)
        var castleIskri = CastleIskri(myRenderer, 20f)
        val girlSledIskri = GirlSledIskri(myRenderer)
        val textured_Pelena_SkipTransparent = TexturedColoredPelenaSkipTransparent(myRenderer, pelena, 0.5f)
        /**
         * Rewritten by CastleRenderer.program on every read at a step above 0 and read by the
         * color-turn program that was built with it.
         */
        val castleTurnMat = FloatArray(16)
        val texturedPelenaSkipTransparentColorTurn = TexturedColoredPelenaSkipTransparentColorTurn(myRenderer, pelena, 0.5f, castleTurnMat)
        val horizontProgram = HorizontProgram(myRenderer)
    }

    /**
     * Row of a picked bonus, set by getBonus and consumed and nulled by the next CoinSM.update; a
     * second pick before that update overwrites the first.
     */
    private var takeBonus: Int? = null

    inner class Horizont {
        var horizont = Node(myRenderer.plane, 0, myRenderer.texturesCash.getTexture(R.drawable.horizont, wraps = GLES20.GL_CLAMP_TO_EDGE, wrapt = GLES20.GL_CLAMP_TO_EDGE), FloatArray(16))
        /**
         * Places the plane at 95% of the far distance straight ahead of the eye and turns it about
         * z to face the camera. Looking along +y, atan2(0, 1) gives 0°; looking along +x it gives
         * -90°.
         */
        fun draw() {
            val vpc = viewProjectionControl
            val position = Vector3f(vpc.viewParams.eyePosition)
            val ahead = Vector3f(vpc.viewParams.lookTo).minus(vpc.viewParams.eyePosition)
            // Dropping z keeps the plane's offset horizontal whatever the camera pitch.
            ahead.z = 0f
            ahead.normalize()
            ahead.multiplyByScalar(vpc.projection.far * 0.95f)
            position.add(ahead)
            val angle = -atan2(ahead.x.toDouble(), ahead.y.toDouble()).toFloat()
            // Grows with far/near: with far 80 and near 0.7 from init that ratio is about 114, and
            // times k 0.35 and 4 it is about 160 before weightRatio.
            val scale = vpc.projection.far / vpc.projection.near * vpc.projection.weightRatio * vpc.projection.k * 4f
            // Arguments are position, scale, then rotation. The plane is lifted by scale*0.125,
            // half its scale*0.25 vertical factor, and turned 90° about x so it stands upright,
            // whereas Water uses the same plane flat.
            horizont.setModelMatrix(position.x, position.y, scale * 0.125f, scale, scale * 0.25f, 1f, 90f, 0f, Math.toDegrees(angle.toDouble()).toFloat())
            allPrograms?.horizontProgram?.drawNode(horizont, vpc)
        }
    }

    inner class BonusRenderer {
        var bonusModel: Model3D = Model3D(myRenderer, R.raw.bonus_model, 0.2f, null, false)
        var bonusTexture = myRenderer.texturesCash.getTexture(R.drawable.bonus)
        var coinSM = CoinSM()

        /**
         * Keeps one coin node per level row that has a bonus, keyed by that row.
         */
        inner class CoinSM : SameModelsByOne() {
            // Builds the coin for row y from the level's bonus position and light. The node color
            // is a copy of the light array, and position is the level's own vector object.
            override fun createLine(y: Int) {
                with(levelToDraw as Level) {
                    if (allBonuses.get(y) == null) return
                    val position = allBonuses.get(y) ?: return
                    val light = allBonusLights.get(y) ?: return
                    val node = Node(bonusModel, 0, bonusTexture, FloatArray(16))
                    addLine(y, node)
                    node.color = light.copyOf()
                    node.position = position
                    setBonusNode(node)
                }
            }

            // Bobbing height: a sine with a 100-frame period adds ±0.3 around 0.6 above the stored
            // z. Frame 25 gives z + 0.9, and frame 75 gives z + 0.3.
            fun getBonusZ(vector3f: Vector3f): Float {
                return vector3f.z + 0.6f + sin((frame % 100) / 50f * PI).toFloat() * 0.3f
            }

            // Spins the coin one degree per frame about z, offset by 17° per row so neighbours are
            // out of phase. It writes the bobbing height into light[2] so the row's spot light
            // follows the coin, and the cast throws if the row has no light.
            fun setBonusNode(node: Node) {
                val position = node.position ?: return
                val bonusZ = getBonusZ(position)
                node.setModelMatrix(position.x, position.y, bonusZ, 1f, 1f, 1f, 0f, 0f, position.y * 17 + frame % 360)
                with(levelToDraw as Level) {
                    val light = allBonusLights.get(position.y.roundToInt()) as FloatArray
                    light[2] = bonusZ
                }
            }

            override val program: AnyProgram?
                get() = allPrograms?.bonusProgram

            // Handles a pending pickup once, then re-places every remaining coin for this frame.
            override fun update(frameTimeNanaSec: Long) {
                takeBonus?.let { bonusY ->
                    val timeTest = System.nanoTime()
                    takeBonus = null
                    (levelToDraw as? Level)?.allBonusLights?.get(bonusY)?.let { light ->
                        val color = FloatArray(4)
                        // Light floats 4..7 are copied as the burst color; floats 0..2 give its
                        // position.
                        System.arraycopy(light, 4, color, 0, 4)
                        bonusIskri?.add(light[0], light[1], light[2], 0.2f, color)
                        // Removes the light from the spotLights of this renderer's nodes and of
                        // RoadSteps' lit nodes in rows bonusY-2..bonusY+2, the same window
                        // RoadSteps.createLine used to attach it.
                        for (y in -maxLightDist..maxLightDist) {
                            val y2 = y + bonusY
                            noTransparent.get(y2)?.spotLights?.remove(light)
                            roadSteps?.noTransparent1Light?.get(y2)?.spotLights?.remove(light)
                        }
                    }
                    // The coin node leaves noTransparent, and 10 babochki are spawned at the
                    // coin's current bobbing height.
                    bonusRenderer?.coinSM?.noTransparent?.get(bonusY)?.let { node ->
                        bonusRenderer?.coinSM?.noTransparent?.remove(bonusY)
                        node.position?.let { position ->
                            bonusRenderer?.coinSM?.let {
                                val bonusZ = it.getBonusZ(position)
                                decorRenderer?.babochki?.add(10, position.x, position.y, bonusZ)
                            }
                        }
                    }
                    // Logs how long the pickup took, in milliseconds.
                    println("takeBonus spended=${(System.nanoTime() - timeTest) / 1_000_000f}ms")
                }
                (0 until noTransparent.size()).forEach { i ->
                    val node = noTransparent.valueAt(i)
                    setBonusNode(node)
                }
            }
        }
    }

    /**
     * Keeps one step cube per level row, split into rows with no bonus light within ±maxLightDist
     * (noTransparent) and rows with at least one (noTransparent1Light), which are drawn with
     * different programs.
     */
    inner class RoadSteps : SameModelsByOne() {
        /**
         * One texture set per level: createLine and drawNoTransparent pick levelId % 10.
         */
        var stepTextures = arrayOf(
            myRenderer.texturesCash.getTexture(R.drawable.iron2, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.mramor, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road0, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road1, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road2, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road3, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.beton, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road4, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road5, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.road6, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
        )
        /**
         * The cube is loaded at sqrt(2) scale with the light normal modifier applied.
         */
        var step = Model3D(myRenderer, R.raw.cube_1x1, sqrt(2f), setNormals, false)
        /**
         * allPrograms!! needs AllPrograms built before RoadSteps, which init does.
         */
        val roadSteps0Quality = RoadSteps0Quality(myRenderer, allPrograms!!.pelena)
        val roadSteps0QualityNoAlfa = RoadSteps0QualityNoAlfa(myRenderer)
        val noTransparent1Light = SparseArray<Node>()


        /**
         * Must also empty the lit array, which the base clear does not know about.
         */
        override fun clear() {
            super.clear()
            noTransparent1Light.clear()
            lastY = -1
        }

        /**
         * Lowers the cube by sqrt(2)/2, half its load scale, below the stored z and turns it 45°
         * about z.
         */
        private fun setRoadNode(node: Node) {
            val position = node.position ?: return
            node.setModelMatrix(position.x, position.y, position.z - sqrt(2f) / 2f, 1f, 1f, 1f, 0f, 0f, 45f)
        }

        override fun createLine(y: Int) {
            val level = levelToDraw as? Level ?: return
            if (y < 0 || y >= level.levelSize) return
            // Rows more than 2 behind the girl get no new step.
            if (y > girlY - 2) {
                val position = level.allSteps.get(y)
                if (position != null) {
                    val node = Node(step, 0, stepTextures[level.levelId % stepTextures.size], FloatArray(16))
                    node.position = position
                    // Starting fall per update once the row is behind the girl; dropRoadNodes
                    // speeds it up.
                    node.direction = Vector3f(z = -0.01f)
                    val list = ArrayList<FloatArray>()
                    for (i in -maxLightDist..maxLightDist) {
                        val y2 = i + y
                        val light = level.allBonusLights.get(y2)
                        light?.let { list.add(light) }
                    }
                    if (list.size > 1) {
                        // Puts the nearest light first by row distance: with lights at y+2 and y-1
                        // the order becomes y-1, then y+2.
                        list.sortBy { abs(it[1] - y) }
                    }
                    node.spotLights = list
                    setRoadNode(node)
                    if (list.size == 0)
                        noTransparent.put(y, node)
                    else
                        noTransparent1Light.put(y, node)
                }
            }
        }

        val programs = arrayOf<TexturedColoredAmbilightByNormalPelena1SpotLight?>(allPrograms?.texturedColoredAmbilightByNormalPelena1SpotLight)
        var lastY = -1

        /**
         * Null because drawNoTransparent is overridden and draws both arrays itself.
         */
        override val program: AnyProgram?
            get() = null

        /**
         * Keeps the lit array in step with the base removal.
         */
        override fun removeLine(z: Int) {
            super.removeLine(z)
            noTransparent1Light.remove(z)
        }

        override fun update(frameTimeNanaSec: Long) {
            dropRoadNodes(noTransparent)
            dropRoadNodes(noTransparent1Light)
        }

        /**
         * Sinks every step whose row is more than 1.5 behind the girl. Each update moves it by
         * direction and then multiplies direction by 1.2, so the drops are 0.01, 0.012, 0.0144 and
         * so on, about 0.26 in total after ten updates.
         */
        fun dropRoadNodes(array: SparseArray<Node>) {
            (0 until array.size()).forEach {
                if (array.keyAt(it) + 1.5f < girlY) {
                    with(array.valueAt(it)) {
                        position?.let { position ->
                            direction?.let { direction ->
                                val startZ = position.z
                                position.add(direction)
                                val finalZ = position.z
                                direction.multiplyByScalar(1.2f)
                                setRoadNode(this@with)
                                // the step has just sunk below the water surface
                                if (startZ > 0f && finalZ < 0f)
                                {
                                    // Uses the step's own x and y with the default power 0.6.
                                    addDrop(position.x, position.y)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * At step 0 all steps, lit or not, share one cheap program: the program, texture and
         * vertex, texcoord and normal buffers are bound once, and drawSparceArray then only
         * uploads each model matrix. Nothing is drawn until the texture has a GLES handle. Above
         * step 0, unlit rows use roadSteps0Quality and lit rows the spot-light program.
         */
        override fun drawNoTransparent(vpc: ViewProjectionControl) {
            when ((myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep) {
                0 -> {
                    levelToDraw?.also { levelToDraw ->
                        val glesTexture = stepTextures[levelToDraw.levelId % stepTextures.size].getGLESTexture()
                        if ( glesTexture != null) {
                            (step.drawebleMeshs.firstOrNull())?.also { mesh ->
                                roadSteps0QualityNoAlfa.useProgram(vpc)
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glesTexture)
                                mesh.passVBO(roadSteps0QualityNoAlfa, roadSteps0QualityNoAlfa.aVertexCoord0)
                                mesh.passTCBO(roadSteps0QualityNoAlfa, roadSteps0QualityNoAlfa.aTextureCoord0)
                                mesh.passNBO(roadSteps0QualityNoAlfa, roadSteps0QualityNoAlfa.aNormal0)
                                drawSparceArray(noTransparent, mesh.vertexes)
                                drawSparceArray(noTransparent1Light, mesh.vertexes)
                            }
                        }
                    }
                }
                else -> {
                    roadSteps0Quality.drawNodesSparseArray(noTransparent, vpc)
                    if (noTransparent1Light.size() > 0) {
                        (0 until noTransparent1Light.size()).reversed().forEach {
                            programs[0]?.drawNode(noTransparent1Light.valueAt(it), vpc)
                        }
                    }
                }
            }
        }

        /**
         * Expects roadSteps0QualityNoAlfa to be in use with its buffers and texture already bound
         * by the caller.
         */
        fun drawSparceArray(nodes: SparseArray<Node>, vertexes: Int) {
            (0 until nodes.size()).forEach {
                val node = nodes.valueAt(it)
                GLES20.glUniformMatrix4fv(roadSteps0QualityNoAlfa.u_modelMatrix, 1, false, node.modelMatrix, 0)
                GLES20.glDrawArrays(roadSteps0QualityNoAlfa.drawMode, 0, vertexes)
            }
        }
    }

    /**
     * Reuses one plane node for two passes: a drop patch around recent drops, then a large ground
     * water plane.
     */
    inner class Water {
        var waterTextures = arrayOf(
            myRenderer.texturesCash.getTexture(R.drawable.bg0, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.bg1, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.bg4, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.water0, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.water2, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.water3, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.water4, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
            myRenderer.texturesCash.getTexture(R.drawable.water5, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR),
        )
        val node = Node(myRenderer.plane, 0, waterTextures[0], FloatArray(16))

        fun draw() {
            levelToDraw?.also { levelToDraw ->
                node.texture = waterTextures[levelToDraw.levelId % waterTextures.size]

                // Largest current amplitude of the three drops; when it is 0.001 or less the patch
                // is not drawn.
                val maxAmplitude = allPrograms!!.dropArrays[0].map { it[2] }.maxOrNull()!!
                if (maxAmplitude > 0.001) {//оптимизируем от лишних вызовов
                    allPrograms!!.dropPrograms[(myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep].also { program ->
                        val firstDropX = allPrograms!!.dropArrays[0][0][0]
                        val firstDropY = allPrograms!!.dropArrays[0][0][1]
                        var sx = allPrograms!!.dropSize
                        var sy = allPrograms!!.dropSize
                        // The three-drop shader, used at step 2 and above, needs the patch to
                        // cover every drop, so each axis grows by twice the largest offset from
                        // the newest drop. With drops at x = 0, 3 and -5 this gives 24 + 2·5 = 34.
                        if ((myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep >= 2) {
                            val maxDx = (1 until dropsMax).map { abs(allPrograms!!.dropArrays[0][it][0] - firstDropX) }.maxOrNull()
                            val maxDy = (1 until dropsMax).map { abs(allPrograms!!.dropArrays[0][it][1] - firstDropY) }.maxOrNull()
                            sx += (maxDx ?: 0f) * 2f
                            sy += (maxDy ?: 0f) * 2f
                        }
                        // Centred on the newest drop at z 0.01, just above the ground water at 0.
                        node.setModelMatrix(firstDropX, firstDropY, 0.01f, sx, sy, 1f, 0f, 0f, 0f)
                        program.drawNode(node, viewProjectionControl)
                    }
                }
                val position = Vector3f(viewProjectionControl.viewParams.eyePosition)
                val ahead = Vector3f(viewProjectionControl.viewParams.lookTo).minus(viewProjectionControl.viewParams.eyePosition)
                ahead.z = 0f
                ahead.normalize()
                // The ground water is centred 0.35·far ahead of the eye (28 with far 80) and spans
                // 1.5·far (120) on each axis, so it follows the camera.
                ahead.multiplyByScalar(viewProjectionControl.projection.far * 0.35f)
                position.add(ahead)
                node.setModelMatrix(position.x, position.y, 0.0f, viewProjectionControl.projection.far * 1.5f, viewProjectionControl.projection.far * 1.5f, 0f, 0f, 0f, 0f)
                allPrograms!!.groundWater.drawNode(node, viewProjectionControl)
            }
        }
    }

    inner class DecorRenderer {

        var babochki = Babochki()
        val horizont = Horizont()
        /**
         * Both castle renderers take the outer GameRenderer and read levelToDraw, allPrograms and
         * frame through it.
         */
        var castle: GameRandererAbstract.SameModelsByOne = CastleRenderer(this@GameRenderer)
        var castleIskri: GameRandererAbstract.SameModelsByOne = CastleIskriRenderer(this@GameRenderer)

        inner class Babochki {
            var allBabochki = ArrayList<Node>()
            var size = 0.01f
            val model3D = Model3D(myRenderer, R.raw.babochka)

            var babochkiTextures = arrayOf(
                myRenderer.texturesCash.getTexture(R.drawable.babochka_0, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_1, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_2, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_3, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_4, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_5, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_6, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
                myRenderer.texturesCash.getTexture(R.drawable.babochka_7, GLES20.GL_NEAREST, GLES20.GL_NEAREST),
            )

            // Asks each texture to create its future bitmap inside a MyThreads.loaderMultyTask;
            // the cast requires every entry to be a TexturesCash.TextureFromFutureBitmap.
            init {
                MyThreads.loaderMultyTask {
                    babochkiTextures.forEach {
                        (it as TexturesCash.TextureFromFutureBitmap).createFutureIfNeed()
                    }
                }
                model3D.showBackFaces = true
            }

            // Spawns count nodes at one point, each with a random texture and a random heading of
            // -100..99° about z; new nodes go to the front of the list.
            fun add(count: Int, x: Float, y: Float, z: Float) {
                repeat(count) {
                    val angle = -100 + random.nextInt(200)
                    val node = Node(model3D, 0, babochkiTextures[random.nextInt(babochkiTextures.size)], x, y, z, size, size, size, 0f, 0f, angle.toFloat())
                    node.frame1 = 1
                    node.direction = Vector3f(y = 1f)
                    // Per-frame move along local y is 0.03–0.09 divided by size 0.01, so 3–9 is
                    // passed to moveMatrix.
                    node.direction!!.multiplyByScalar((0.03f + random.nextFloat() * 0.06f) / size)
                    allBabochki.add(0, node)
                }
            }

            // Walks the list from the end, so removeAt(i) does not shift nodes that are still to
            // be visited.
            fun draw() {
                var i = allBabochki.size
                while (--i >= 0) {
                    val node = allBabochki[i]
                    node.direction?.let { direction ->
                        GLESProgramFactory.moveMatrix(direction.x, direction.y, direction.z, node.modelMatrix)
                    }
                    // Alpha falls by 0.01 per frame, and the node is removed once it drops below
                    // 0.02.
                    node.color[3] -= 0.01f
                    // color[3]*300 drops by 3 per frame, so the %30 term repeats every 10 frames
                    // and the sine runs one full period between -1 and 1 in that time.
                    node.progressFrom_0_to_1 = sin(node.color[3] * 300 % 30 / 15f * PI).toFloat()
                    allPrograms?.textured_Colored_Subframes?.drawNode(node, viewProjectionControl)
                    if (node.color[3] < 0.02f) {
                        allBabochki.removeAt(i)
                    }
                }
            }
        }
    }

    /**
     * These renderers are assigned in init; the nullable types let members read them with ?.
     * before then.
     */
    var allPrograms: AllPrograms? = null
    private var water: Water? = null
    private var decorRenderer: DecorRenderer? = null
    private var bonusRenderer: BonusRenderer? = null
    private var roadSteps: RoadSteps? = null
    private var iskri: PointIskri? = null
    var girlSled: GirlSled? = null
    private var bonusIskri: PointIskri.IskriRenderer? = null
    var krugIskri: PointIskri.IskriRenderer? = null

    /**
     * Particle texture shared by the trail, the point particles and the castle sparks.
     */
    val iskra = myRenderer.texturesCash.getTexture(ru.elvetec.gamelib.R.drawable.iskra)
    fun addScoreFieldsForMenu() {
    }

    private val cameraDistMin = 3f
    private val cameraDistMax = 10f
    /**
     * Interpolates between the two limits, from 0 to 1: 0.5 gives 3 + 7·0.5 = 6.5, the starting
     * cameraDist.
     */
    var cameraZoom = 0.5f
    private var cameraDist = 6.5f

    val yAxe = Vector3f(0f, 1f)
    /**
     * Entry i is the inverse of a rotation built by MyQuaternion.fromAngles(0, 0, angle) for 90°,
     * 180° and -90°; entry 0 is null for no turn.
     */
    val rotationMatrices: ArrayList<FloatArray?> = run {
        val q1 = MyQuaternion.fromAngles(0f, 0f, HALF_PI).inverse().toRotationMatrix4f()
        val q2 = MyQuaternion.fromAngles(0f, 0f, PI.toFloat()).inverse().toRotationMatrix4f()
        val q3 = MyQuaternion.fromAngles(0f, 0f, -HALF_PI).inverse().toRotationMatrix4f()
        arrayListOf(null, q1, q2, q3)
    }

    inner class GirlSled {
        val length = 3f

        /**
         * Color of the last coin found in the girl's row; it is kept and used for later trails
         * too.
         */
        var color: FloatArray? = null

        val cubePixels = Model3D(myRenderer)

        /**
         * Fills cubePixels with 10000 sorted cube points and uploads them, all inside a loader
         * task.
         */
        fun createSledIskriModel() {
            MyThreads.loaderMultyTask {
                with(cubePixels) {
                    loadCubeSortedPixels(10000)
                    loadToGLES()
                }
            }
        }

        init {
            createSledIskriModel()
        }

        /**
         * Places a 0.2 × 3 node half its length (1.5) from the girl along the normalized (±1, 1)
         * diagonal she is turning to, 0.5 above her, turned 180° ∓ 45° to line up with it. White
         * is used until a coin color has been seen.
         */
        fun addSled(girl: Level.Girl) {
            (bonusRenderer?.coinSM?.noTransparent?.get(girl.position.y.roundToInt()))?.also {
                color = it.color
            }
            val shiftPos = Vector3f(if (girl.turnRight) 1f else -1f, 1f).normalize().multiplyByScalar(length / 2)
            val pos = Vector3f(girl.position).add(shiftPos)
            val node = Node(cubePixels, 0, iskra, pos.x, pos.y, pos.z + 0.5f, 0.2f, length, 1f, 0f, 0f, 180f + (if (girl.turnRight) -45f else 45f))
            node.progressFrom_0_to_1 = 0f
            node.iskriSize = 0.02f
            node.color = color ?: floatArrayOf(1f, 1f, 1f, 1f)
            nodes.add(node)
        }

        /**
         * Every node added here is drawn on every frame by draw.
         */
        val nodes = ArrayList<Node>()

        val program: AnyProgram?
            get() = allPrograms?.girlSledIskri

        fun draw() {
            nodes.forEach {
                program?.drawNode(it, viewProjectionControl)
            }
        }
    }

    /**
     * Only records the row; the coin removal, particles and light cleanup happen in CoinSM.update.
     */
    fun getBonus(y: Int) {
        takeBonus = y
    }

    /**
     * Pushes a drop at (x, y) with amplitude 0 and the given target power to the front and
     * discards the oldest, so three entries remain. drawSameModels then eases the amplitude toward
     * the power while the power decays.
     */
    fun addDrop(x: Float, y: Float, power: Float = 0.6f) {
        allPrograms?.run {
            dropArrays[0] = listOf(floatArrayOf(x, y, 0f, power), dropArrays[0][0], dropArrays[0][1])
        }
    }

    /**
     * Order matters: AllPrograms must exist before RoadSteps and PointIskri, which read it while
     * they are constructed.
     */
    init {
        createDistMin = 10f
        createDistMax = 60f
        viewProjectionControl.projection.let {
            it.near = 0.7f
            it.far = 80f
            it.k = 0.35f
            it.type = ProjectionType.Persp
        }
        viewProjectionControl.viewParams.up.setXYZ(0f, 0f, 1f)
        // With quality 0, the spark test in CastleRenderer.update never passes until quality
        // changes.
        myRenderer.renderSpeedControl.quality = 0f
        myRenderer.setClearColor(floatArrayOf(0f, 97f / 256f, 150f / 256f, 0f))

        allPrograms = AllPrograms()
        water = Water()
        decorRenderer = DecorRenderer()
        bonusRenderer = BonusRenderer()
        roadSteps = RoadSteps()

        iskri = PointIskri(myRenderer, iskra, allPrograms!!.iskri)
        girlSled = GirlSled()
        // Six 300-point sphere models feed the burst spawned on each coin pickup.
        bonusIskri = iskri?.IskriRenderer(
            listOf(Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300),
                Model3D(myRenderer).loadSferaPixels(300)),
            { node ->
                node.progressFrom_0_to_1 += 0.01f
                // Progress grows by 0.01 per call, and the result p·(0.6 − |p − 0.2|)·0.3 peaks at
                // 0.036 at p = 0.2 and falls to 0 at p = 0.8.
                val k = (0.6f - abs(node.progressFrom_0_to_1 - 0.2f))
                node.progressFrom_0_to_1 * k * 0.3f
            },
            { node ->
                node.direction?.also { direction ->
                    GLESProgramFactory.moveMatrix(direction.x, direction.y, direction.z, node.modelMatrix)
                    // Each call moves the node by direction, scales it by 1 + 0.04·(1 − p) and
                    // adds −0.001 to its vertical speed.
                    val z = 1f + 0.04f * (1 - node.progressFrom_0_to_1)
                    GLESProgramFactory.scaleMatrix(z, z, z, node.modelMatrix)
                    direction.add(Vector3f(0f, 0f, -0.001f))
                }
            },
            Vector3f(z = 0.05f)
        )
        krugIskri = iskri?.IskriRenderer(
            listOf(Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300), Model3D(myRenderer).loadSferaPixels(300),
                Model3D(myRenderer).loadSferaPixels(300)),
            { node ->
                node.progressFrom_0_to_1 += 0.01f
                // Same curve as bonusIskri with 1 in place of 0.6, so it is 0.06 at p = 0.2 and
                // reaches 0 at p = 1.2.
                val k = (1f - abs(node.progressFrom_0_to_1 - 0.2f))
                node.progressFrom_0_to_1 * k * 0.3f
            },
            { node ->
                node.direction?.also { direction ->
                    GLESProgramFactory.moveMatrix(direction.x, direction.y, direction.z, node.modelMatrix)
                    val z = 1f + 0.04f * (1f - node.progressFrom_0_to_1)
                    GLESProgramFactory.scaleMatrix(z, z, z, node.modelMatrix)
                    direction.add(Vector3f(0f, 0f, -0.001f))
                }
            },
            Vector3f(z = 0.05f)
        )
    }

    override fun newLevelCreated() {

    }

    /**
     * Needs levelToDraw to be a Level, because it is cast without a check.
     */
    override fun setEye(frameTimeMs: Long) {
        // The target distance is 3 + 7·zoom. It is at least 7.2 once the level status is no longer
        // New and is forced to 3 while the paint fragment is shown. cameraDist closes 95% of the
        // gap to the target on each call.
        val cameraDistGame = cameraDistMin + (cameraDistMax - cameraDistMin) * cameraZoom
        val cameraDistPreferences = if (levelToDraw?.status != LevelStatus.New) max(cameraDistGame, cameraDistMin + (cameraDistMax - cameraDistMin) * 0.6f) else cameraDistGame
        val cameraDistPreferencesAndPaint = if (myRenderer.interface3D.myFragment == myRenderer.interface3D.paint) min(cameraDistPreferences, cameraDistMin) else cameraDistPreferences
        cameraDist += (cameraDistPreferencesAndPaint - cameraDist) * 0.95f
        viewProjectionControl.viewParams.eyePosition.x = girlX
        viewProjectionControl.viewParams.eyePosition.y = girlY - cameraDist * 0.7f
        // near the end of the level the camera pulls back
        if (girlY > (levelToDraw as Level).levelSize - 3f)
        {
            // Extra pull-back is 4 per row past levelSize − 3, capped at 20: with girlY =
            // levelSize − 1 it adds 8.
            viewProjectionControl.viewParams.eyePosition.y = girlY - cameraDist * 0.7f - min(20f, (girlY - ((levelToDraw as Level).levelSize - 3f)) * 4f)
        }
        // The eye height follows the road height and the distance, and the look target is raised
        // by 0.2·cameraDist above the girl.
        viewProjectionControl.viewParams.eyePosition.z = (levelToDraw as Level).roadH + cameraDist * 0.5f
        viewProjectionControl.viewParams.lookTo.setXYZ(girlX, girlY, cameraDist * 0.2f + girlZ)
        viewProjectionControl.viewParams.up.setXYZ(0f, 0f, 1f)
    }

    override fun createLine(y: Int) {

    }

    override fun removeLine(y: Int) {

    }

    /**
     * The water and horizon are drawn before the base groups; the girl, babochki and particles are
     * drawn after them.
     */
    override fun drawSameModels() {
        water?.draw()
        decorRenderer?.horizont?.draw()
        super.drawSameModels()
        allPrograms?.also { allP ->
            allP.timeArray[0] = ((System.currentTimeMillis() % 2000) / 1000f) * PI.toFloat()
            // Power loses 0.005 per frame, so 0.6 reaches 0 after 120 frames. Amplitude moves 5%
            // of the way toward power each frame, so it first rises from 0 and then follows power
            // down.
            allP.dropArrays[0].forEach {
                it[3] = max(0f, it[3] - 0.005f)
                it[2] += (it[3] - it[2]) * 0.05f
            }
            allP.pelena[0] = createDist * 0.85f
            // Culling is off only while the girl is drawn, then switched back on for the rest.
            GLES20.glDisable(GLES20.GL_CULL_FACE)
            (levelToDraw?.gameHero as Level.Girl?)?.also { girl ->
                val speed = girl.stepDist1Sec * girl.speed
                girlRenderer?.draw(girlX, girlY, girlZ, 1f, 0f, girl.turnRight, frameTimeMs, speed, viewProjectionControl)
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE)
            decorRenderer?.babochki?.draw()
            iskra.getGLESTexture()
            krugIskri?.draw(viewProjectionControl)
            bonusIskri?.draw(viewProjectionControl)
            girlSled?.draw()
        }

    }

    var girlRenderer: GirlRenderer? = null

    override fun draw() {
        // Reports the current quality step once, at frame 3600.
        if (frame == 3600) {
            myRenderer.myApplication.myAnalitics.i("quality3600frame", (myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep.toString())
        }
        // Also reports it every 600 frames, frame 0 included.
        if (frame % 600 == 0) {
            myRenderer.myApplication.myAnalitics.d("quality600frame", (myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep.toString())
        }
    }

    inner class CastleRenderer(private val gameRenderer: GameRenderer) : SameModelsByOne() {

        /**
         * Models and castleTextures are paired by index, so the two arrays must keep the same
         * order and length.
         */
        var castle : Array<Model3D> = arrayOf(
                Model3D(gameRenderer.myRenderer, R.raw.tower2),
                Model3D(gameRenderer.myRenderer, R.raw.main),
                Model3D(gameRenderer.myRenderer, R.raw.tower1),
                Model3D(gameRenderer.myRenderer, R.raw.walls),
                Model3D(gameRenderer.myRenderer, R.raw.tower0),
                Model3D(gameRenderer.myRenderer, R.raw.inside),
                Model3D(gameRenderer.myRenderer, R.raw.door))

        var castleTextures : Array<TexturesCash.Texture> = arrayOf(
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower2),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.main),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower1),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.wall1),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower0),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.inside),
                gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.door))

        var size = 0.5f

        /**
         * Builds the castle only for row levelSize, one past the last step. t is the x offset from
         * the last step to the one before; it sets the castle's x and mirrors it (x scale −0.5·t).
         * With beforeLast.x = 5 and last.x = 4, t = 1, so the castle sits at x 3.55 and y
         * levelSize − 0.45.
         */
        override fun createLine(y: Int) {
            val levelToDraw = gameRenderer.levelToDraw as? Level
            levelToDraw?.let {
                if (y != levelToDraw.levelSize) return;
                val beforeLast = levelToDraw.allSteps[levelToDraw.levelSize - 2]
                beforeLast ?: return
                val last = levelToDraw.allSteps[levelToDraw.levelSize - 1]
                last ?: return
                val t = (beforeLast.x - last.x);
                castle.forEach { it.showBackFaces = true }
                // All seven nodes share this one matrix.
                val modelMatrix = FloatArray(16);
                val toY = levelToDraw.levelSize - 0.45f;
                GLESProgramFactory.createModelMatrix(modelMatrix, last.x - t * 0.45f, toY,
                        levelToDraw.roadH - 0.05f, 0f, 0f, 0f,
                        -size * t, size, size);
                val nodes = castle.withIndex()
                        .toList()
                        .fold(ArrayList<Node>(), { arrayList, (i, model) ->
                            val node = Node(model, 0, castleTextures[i], modelMatrix)
                            // Not used for placement: update reads it as the centre for sparks,
                            // 6·t to the side and 4 rows past the end.
                            node.position = Vector3f(last.x - t * 6, levelToDraw.levelSize + 4f, levelToDraw.roadH)
                            arrayList.add(node)
                            arrayList
                        })
                this.addLineArray(y, nodes)
            }
        }

        /**
         * Returns a plain program at step 0. Otherwise it rebuilds castleTurnMat on every read:
         * tilt, turn frame/10 degrees about z (one full turn per 3600 frames), then undo the tilt,
         * so the turn runs about the tilted axis. The returned program was built with that matrix.
         */
        override val program: AnyProgram get() {
            if ((gameRenderer.myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep
                    == 0) {
                return gameRenderer.allPrograms!!.textured_Pelena_SkipTransparent
            } else {
                GLESProgramFactory.resetModelMatrix(gameRenderer.allPrograms!!.castleTurnMat);
                GLESProgramFactory.rotateMatrix(0f, 45f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
                GLESProgramFactory.rotateMatrix(-36f, 0f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
                GLESProgramFactory.rotateMatrix(0f, 0f, (gameRenderer.frame) / 10f,
                        gameRenderer.allPrograms!!.castleTurnMat);
                GLESProgramFactory.rotateMatrix(36f, 0f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
                GLESProgramFactory.rotateMatrix(0f, -45f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
                return gameRenderer.allPrograms!!.texturedPelenaSkipTransparentColorTurn;
            }
        }

        /**
         * On every second frame while the level is won, each castle row may add one krugIskri
         * point. random^0.2 < quality passes with probability quality^5, so quality 0.5 gives
         * about 3%.
         */
        override fun update(frameTimeNanaSec: Long) {
            if (gameRenderer.frame % 2 == 0) {
                for (i in 0 until noTransparentArrays.size()) {
                    val pos = noTransparentArrays.valueAt(i)[0].position
                    pos ?: continue
                    gameRenderer.let {
                        if (it.levelToDraw?.status == LevelStatus.Win && it.random.nextDouble()
                                .pow(0.2) < it.myRenderer.renderSpeedControl.quality) {
                            // The spark lands within ±5 in x, up to 5 back in y and 15–25 high.
                            gameRenderer.krugIskri?.add(pos.x - 5 + gameRenderer.random.nextFloat() * 10f,
                                        pos.y - gameRenderer.random.nextFloat() * 5f,
                                        15 + gameRenderer.random.nextFloat() * 10f, 0.5f,
                                        MyColorsX5.randomColor)
                        }
                    }
                }
            }
        }

    }

    inner class CastleIskriRenderer(private val gameRenderer: GameRenderer) : SameModelsByOne() {

        /**
         * Point model of 1200 random cube points, drawn with the iskra texture.
         */
        var model = Model3D(gameRenderer.myRenderer).loadCubeRandomPixels(1200)

        var size = 15f

        /**
         * Uses the same end-of-level test and t as CastleRenderer. It adds one node 4·t to the
         * side, 4 rows past the end at z 0, scaled 15 × 15 and turned 45·t degrees.
         */
        override fun createLine(y: Int) {
            (gameRenderer.levelToDraw as? Level)?.let {
                if (y != it.levelSize) return@let;
                val beforeLast = it.allSteps[it.levelSize - 2]
                beforeLast?: return@let
                val last = it.allSteps[it.levelSize - 1]
                last?: return@let
                val t = (beforeLast.x - last.x);
                val firstNode = Node(this.model, 0, gameRenderer.iskra, last.x - t*4, 4f + it.levelSize, 0f, size, size, 1f, 0f, 0f, 45*t)
                this.addLine(y, firstNode)
                // Set after addLine on the same node object, so the stored node still gets this
                // size.
                firstNode.iskriSize=0.1f
            }
        }

        override val program: AnyProgram? get() {
            return gameRenderer.allPrograms?.castleIskri
        }

    }
}
