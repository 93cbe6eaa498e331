package velravan.alexey.princess

import ru.elvetec.gamelib.AnyProgram
import ru.elvetec.gamelib.GameRandererAbstract
import ru.elvetec.gamelib.Model3D
import ru.elvetec.gamelib.Node

class CastleIskriRenderer(private val gameRenderer: GameRenderer) : GameRandererAbstract.SameModelsByOne() {

    var model = Model3D(gameRenderer.myRenderer).loadCubeRandomPixels(1200)

    var size = 15f

    override fun createLine(y: Int) {
        gameRenderer.levelToDraw?.let {
            // Only the final line gets the effect. return@let leaves the block rather than the
            // function.
            if (y != it.levelSize) return@let;
            val a = it.allSteps[it.levelSize - 2]
            a?: return@let
            val b = it.allSteps[it.levelSize - 1]
            b?: return@let
            // The sign of t mirrors both the placement and the 45*t angle.
            val t = (a.x - b.x);
            val firstNode = Node(this.model, 0, gameRenderer.iskra, b.x - t*4, 4f + it.levelSize, 0f, size, size, 1f, 0f, 0f, 45*t)
            this.addLine(y, firstNode)
            // This is set after addLine and applies to the node already added.
            firstNode.iskriSize=0.1f
        }
    }

    override fun getProgram(): AnyProgram? {
        return gameRenderer.allPrograms?.caltleIskri
    }

}
