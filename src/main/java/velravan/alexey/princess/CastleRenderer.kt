package velravan.alexey.princess

import velravan.alexey.princess_core.R
import kotlin.math.pow
import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.GLESProgramFactory
import ru.elvetec.gamelib.GameRandererAbstract
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.Model3D
import ru.elvetec.gamelib.Node
import ru.elvetec.gamelib.RenderSpeedControl_ByFPS_Steps
import ru.elvetec.gamelib.TexturesCash
import ru.elvetec.gamelib.Vector3f

class CastleRenderer(private val gameRenderer: GameRenderer) : GameRandererAbstract.SameModelsByOne() {

    var castle : Array<Model3D> = arrayOf(
            Model3D(gameRenderer.myRenderer, R.raw.tower2),
            Model3D(gameRenderer.myRenderer, R.raw.main),
            Model3D(gameRenderer.myRenderer, R.raw.tower1),
            Model3D(gameRenderer.myRenderer, R.raw.walls),
            Model3D(gameRenderer.myRenderer, R.raw.tower0),
            Model3D(gameRenderer.myRenderer, R.raw.inside),
            Model3D(gameRenderer.myRenderer, R.raw.door))

    /**
     * Index i pairs each texture with the model at the same index in castle, so both arrays must
     * be reordered together.
     */
    var castleTextures : Array<TexturesCash.Texture> = arrayOf(
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower2),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.main),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower1),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.wall1),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.tower0),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.inside),
            gameRenderer.myRenderer.texturesCash.getTexture(R.drawable.door))

    var size = 0.5f

    override fun createLine(y: Int) {
        val levelToDraw = gameRenderer.levelToDraw
        levelToDraw?.let {
            // The castle is built only for the final line, from the last two steps.
            if (y != levelToDraw.levelSize) return;
            val a = levelToDraw.allSteps[levelToDraw.levelSize - 2]
            a ?: return
            val b = levelToDraw.allSteps[levelToDraw.levelSize - 1]
            b ?: return
            // Signed x offset between the last two steps. It mirrors the castle through the x
            // scale -size*t: t = 1 gives a scale of -0.5.
            val t = (a.x - b.x);
            // A negative x scale reverses triangle winding, so back faces are shown to keep the
            // mirrored model visible.
            castle.forEach({ x -> x.showBackFaces = true })
            // A single matrix shared by every castle node.
            val modelMatrix = FloatArray(16);
            val toY = levelToDraw.levelSize - 0.45f;
            GLESProgramFactory.createModelMatrix(modelMatrix, b.x - t * 0.45f, toY,
                    levelToDraw.roadH - 0.05f, 0f, 0f, 0f,
                    -size * t, size, size);
            val firstNode = castle.withIndex()
                    .toList()
                    .fold(ArrayList<Node>(), { arrayList, (i, model) ->
                        val x = Node(model, 0, castleTextures[i], modelMatrix)
                        // This position only anchors the win sparks in update; drawing uses
                        // modelMatrix.
                        x.position = Vector3f(b.x - t * 6, levelToDraw.levelSize + 4f, levelToDraw.roadH)
                        arrayList.add(x)
                        arrayList
                    })
            this.addLineArray(y, firstNode)
        }
    }

    override fun getProgram(): AnyProgram {
        // The cast requires RenderSpeedControl_ByFPS_Steps and throws for any other control.
        if ((gameRenderer.myRenderer.renderSpeedControl as RenderSpeedControl_ByFPS_Steps).currentStep
                == 0) {
            return gameRenderer.allPrograms!!.textured_Pelena_SkipTransparent
        } else {
            // The matrix is reset first because each rotateMatrix call builds on the previous one.
            GLESProgramFactory.resetModelMatrix(gameRenderer.allPrograms!!.castleTurnMat);
            GLESProgramFactory.rotateMatrix(0f, 45f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
            GLESProgramFactory.rotateMatrix(-36f, 0f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
            // This spins about a tilted axis, with the outer rotations undone afterwards, at
            // frame/10 degrees: frame 900 gives 90°.
            GLESProgramFactory.rotateMatrix(0f, 0f, (gameRenderer.frame) / 10f,
                    gameRenderer.allPrograms!!.castleTurnMat);
            GLESProgramFactory.rotateMatrix(36f, 0f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
            GLESProgramFactory.rotateMatrix(0f, -45f, 0f, gameRenderer.allPrograms!!.castleTurnMat);
            return gameRenderer.allPrograms!!.texturedPelenaSkipTransparentColorTurn;
        }
    }

    override fun update(frameTimeNanaSec: Long) {
        // Sparks are spawned only on even frames.
        if (gameRenderer.frame % 2 == 0) {
            for (i in 0 until noTransparentArrays.size()) {
                val a = noTransparentArrays.valueAt(i)
                // The first node of each line carries the shared position.
                a as ArrayList<*>
                val b = a[0];
                b as Node
                val pos = b.position
                pos ?: continue
                gameRenderer.let {
                    // r^0.2 < q holds when r < q^5, so quality 0.5 spawns with a chance of about
                    // 3%.
                    if (it.levelToDraw?.status == LevelStatus.Win && it.random.nextDouble()
                            .pow(0.2) < it.myRenderer.renderSpeedControl.quality) {
                        if (gameRenderer.krugIskri != null)
                            // Sparks spread ±5 in x and up to 5 below in y, with size 15 to 25.
                            gameRenderer.krugIskri!!.add(pos.x - 5 + gameRenderer.random.nextFloat() * 10f,
                                    pos.y - gameRenderer.random.nextFloat() * 5f,
                                    15 + gameRenderer.random.nextFloat() * 10f, 0.5f,
                                    MyColorsX5.randomColor)
                    }
                }
            }
        }
    }

}
