/*
 * Adds a right-aligned counter with the bonus texture to the menu. Each update sets it to the
 * application's total score over all levels, and it is the menu's only score field.
 */
package velravan.alexey.princess

import ru.elvetec.gamelib.Interface3D
import ru.elvetec.gamelib.Menu
import ru.elvetec.gamelib.MyFragment

class MyMenu(interface3D:Interface3D) : Menu(interface3D) {
    init{
        addScore()
    }

    private fun addScore() {
        val scoreCounter = Button3DImage_Counter(interface3D.myRenderer, (interface3D.myRenderer as MyRenderer2).bonusTexture,0)
        scoreCounter.rightSide = true
        scoreCounter.updateFun = { scoreCounter.count =
                (interface3D.myRenderer.myApplication.scoreAllLevels)
        }
        scoreFields=ArrayList()
        scoreFields?.add(scoreCounter)
    }
}
