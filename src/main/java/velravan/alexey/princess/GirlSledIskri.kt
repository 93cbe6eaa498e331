/*
 * Scales the base load result by the node's progress fraction; e.g. 40 at 0.75 gives 30, and null
 * stays null.
 */
package velravan.alexey.princess

import ru.elvetec.gamelib.Iskri
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Node

class GirlSledIskri(myRenderer: MyRenderer) : Iskri(myRenderer) {

    override fun loadNode(node: Node): Int? {
        return super.loadNode(node)?.let { (it * node.progressFrom_0_to_1).toInt() }
    }

}
