/*
 * Builds the in-game overlay: a bonus-score counter and a pair of left and right turn indicators,
 * drawn only in button control modes and tinted from the hero's facing direction. Construction
 * makes both indicators from one shared texture, then installs the counter, whose update callback
 * pulls the level score each time it runs. The indicators never accept hits themselves;
 * MyTouchControl sets the same turnRight flag that they read.
 */
package velravan.alexey.princess

import velravan.alexey.princess_core.R
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.Interface3D
import ru.elvetec.gamelib.MyFragment
import ru.elvetec.gamelib.MyRenderer
import ru.elvetec.gamelib.Play
import ru.elvetec.gamelib.TexturesCash

class MyPlayFragment(interface3D: Interface3D) : Play(interface3D) {
    // Score counter showing the rendered bonus texture, updated from the level score
    private fun addScore() {
        // The counter shows the renderer's spinning bonus texture, so the first call here also
        // builds that texture in MyRenderer2; the cast throws ClassCastException if the renderer
        // is another type.
        val counter = Button3DImage_Counter(
            interface3D.myRenderer,
            (interface3D.myRenderer as MyRenderer2).bonusTexture,
            0
        )
        counter.rightSide = true
        // The lambda reads levelScore when it is called, so the counter follows score changes
        // without further wiring.
        counter.updateFun = { counter.count = interface3D.myRenderer.myApplication.level.levelScore }
        // A fresh list replaces any previous scoreFields, leaving this counter as the only entry.
        scoreFields = ArrayList()
        scoreFields?.add(counter)
    }

    inner class ButtonRight(myRenderer: MyRenderer, texture: TexturesCash.Texture) :
        Button(myRenderer) {
        override fun init() {
            x = 0.75f
            y = 0.8f
            // A weightRatio above 1 gives a 0.35 by 0.35 button. Otherwise the button is 0.35 wide
            // and spans the full height of 1, which also covers the case where there is no
            // activeEachRenderer and the ratio falls back to 0.
            if ((myRenderer.activeEachRenderer?.weightRatio ?: 0f) > 1f) {
                sizeX = 0.35f
                sizeY = 0.35f
            } else {
                sizeX = 0.35f
                sizeY = 1f
            }
            super.init()
        }

        override fun draw() {
            val controlType = this@MyPlayFragment.interface3D.myApplication.controlType
            // In any other control mode the indicator is not drawn at all.
            if ((controlType != ControlTypes.buttons) && (controlType != ControlTypes.buttonsAndSwipes)) return
            val girl = this@MyPlayFragment.interface3D.myApplication.level.gameHero as Level.Girl
            // While the hero faces right, the red and blue channels drop to 0, which leaves the
            // layer tinted green; facing left restores both channels to 1.
            if (girl.turnRight) {
                layers[0].color[2] = 0f
                layers[0].color[0] = layers[0].color[2]
            } else {
                layers[0].color[2] = 1f
                layers[0].color[0] = layers[0].color[2]
            }
            super.draw()
        }

        /**
         * Always reports no hit, so this button only shows state and never takes a touch.
         */
        override fun isHere(x: Float, y: Float): Boolean {
            return false
        }

        init {
            addLayer(texture, true)
            // Half alpha keeps the indicator see-through over the scene.
            layers.last().color[3] = 0.5f
        }
    }

    inner class ButtonLeft(myRenderer: MyRenderer, texture: TexturesCash.Texture) :
        Button3D(myRenderer) {
        override fun init() {
            x = 0.25f
            y = 0.8f
            // negative width mirrors the shared button texture
            if ((myRenderer.activeEachRenderer?.weightRatio ?: 0f) > 1f) {
                sizeX = -0.35f
                sizeY = 0.35f
            } else {
                sizeX = -0.35f
                sizeY = 1f
            }
            super.init()
        }

        override fun draw() {
            val controlType = this@MyPlayFragment.interface3D.myApplication.controlType
            if ((controlType != ControlTypes.buttons) && (controlType != ControlTypes.buttonsAndSwipes)) return
            val girl = this@MyPlayFragment.interface3D.myApplication.level.gameHero as Level.Girl
            // Mirror of ButtonRight: this one lights up, with red and blue at 0, while the hero
            // faces left.
            if (!girl.turnRight) {
                layers[0].color[2] = 0f
                layers[0].color[0] = layers[0].color[2]
            } else {
                layers[0].color[2] = 1f
                layers[0].color[0] = layers[0].color[2]
            }
            super.draw()
        }

        override fun isHere(x: Float, y: Float): Boolean {
            return false
        }

        init {
            addLayer(texture, true)
            layers.last().color[3] = 0.5f
        }
    }

    init {
        // One texture serves both indicators, and the constructed buttons are not kept in any
        // field of this class.
        val buttonR = interface3D.myRenderer.texturesCash.getTexture(R.drawable.button_r)
        ButtonLeft(interface3D.myRenderer, buttonR)
        ButtonRight(interface3D.myRenderer, buttonR)
        addScore()
    }
}
