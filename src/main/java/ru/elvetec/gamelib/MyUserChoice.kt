/*
 * Builds a choice dialog with a background frame, a text label and one row of buttons, one button
 * for each entry of buttonsData. Every part works out its position and size from the frame in its
 * init(), so the label and buttons follow the frame's layout. Clicks go to every button under the
 * pointer, and back presses call backFun when one is given.
 */
package ru.elvetec.gamelib

open class MyUserChoice(text: () -> String, buttonsData: List<Pair<String, () -> Unit>>, interface3D: Interface3D, val backFun: (() -> Unit)? = null) :
    MyFragment(interface3D) {
    private val fon = object : MyFragment.Button3D(interface3D.myRenderer) {
        init {
            addLayer(interface3D.ramka0)
        }

        // When weightRatio is above 1 the frame is a centred 0.5 by 0.5 box; otherwise it is 0.8
        // wide and 0.3 high. The fields are set before super.init().
        override fun init() {
            if (interface3D.myRenderer.weightRatio > 1) {
                x =  0.5f
                y =  0.5f
                sizeX = 0.5f
                sizeY = 0.5f
            } else {
                x =  0.5f
                y =  0.5f
                sizeX = 0.8f
                sizeY = 0.3f
            }

            super.init()
        }
    }

    private val textButton = object : MyFragment.Button3D(interface3D.myRenderer) {
        var currentText = text()

        init {
            addLayer(myRenderer.texturesCash.getTextureFromString(currentText, myRenderer.myApplication.myRenderer.fontSize * 4, 0, 0.5f), true)
        }

        // text() is evaluated again on every init and logged, and the texture is rebuilt only when
        // the text has changed.
        override fun init() {
            val text = text()
            myRenderer.myApplication.myAnalitics.d("Text = $text")
            if (currentText != text) {
                currentText = text
                // Replace the texture of the text layer instead of stacking a new layer
                val texture = myRenderer.texturesCash.getTextureFromString(currentText, myRenderer.myApplication.myRenderer.fontSize * 4, 0, 0.5f)
                layers.lastOrNull()?.texture = texture
            }
            // The label takes the frame's x and width and half its height, and sits 10% of the
            // frame height below the frame's centre: with fon.y 0.5 and sizeY 0.5 this gives y
            // 0.45 and sizeY 0.25.
            x = this@MyUserChoice.fon.x
            sizeY = fon.sizeY * 0.5f
            y =  this@MyUserChoice.fon.y - fon.sizeY * 0.1f
            sizeX =  fon.sizeX
            super.init()
        }
    }

    init {
        buttonsData.mapIndexed { index: Int, data: Pair<String, () -> Unit> ->
            object : MyFragment.Button(interface3D.myRenderer) {

                // The first button gets a half-transparent green background and the others
                // half-transparent white. When a button is deselected it goes back to this colour.
                val fonColor = if (index == 0) floatArrayOf(0f, 1f, 0f, 0.5f) else floatArrayOf(1f, 1f, 1f, 0.5f)

                init {
                    addButtonLayers()
                    layers[0].color = fonColor
                    addLayer(myRenderer.texturesCash.getTextureFromString(data.first, myRenderer.myApplication.myRenderer.fontSize * 2), true)
                }
                override var setSelectedFun: ((Boolean) -> Unit) = { layers[0].color = if (it) {
                    myRenderer.buttonFonColor_Selected
                } else {
                    fonColor
                }}

                override fun click() {
                    data.second()
                }


                override fun init() {
                    sizeY = fon.sizeY * 0.3f
                    y =  this@MyUserChoice.fon.y + fon.sizeY / 2 - sizeY * 0.55f
                    // Together the buttons take 98% of the frame width in equal parts. With fon.x
                    // 0.5, fon.sizeX 0.5 and two buttons, each is 0.245 wide, and x comes out at
                    // 0.3775 and 0.6225. With fon.y 0.5 and fon.sizeY 0.5, sizeY is 0.15 and y is
                    // 0.6675.
                    sizeX = (fon.sizeX * 0.98f) / buttonsData.size
                    x = this@MyUserChoice.fon.x - fon.sizeX * 0.49f + (index + 0.5f) * sizeX
                    super.init()
                }
            }
        }
    }

    /**
     * Nothing happens when backFun is null.
     */
    override fun onBackPressed() {
        backFun?.invoke()
    }

    /**
     * hide, move and show are overridden with empty bodies, so this dialog does nothing on these
     * calls.
     */
    override fun hide() {
    }

    override fun move(x: Float, y: Float, time: Long) {
    }

    override fun show() {
    }

    override fun click(x: Float, y: Float) {
        super.click(x, y)
        // Every button whose area contains the point is clicked, so buttons that overlap would all
        // fire.
        allButtons.forEach { if (it.isHere(x, y)) {
            it.click()
        }
        }
    }





}
