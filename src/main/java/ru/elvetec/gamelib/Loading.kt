/*
 * Shows a loading screen until the application reports it is loaded, then picks the next fragment
 * and clears the interface's loading reference. Each draw first initializes the fragment if
 * needed, then checks the load flag. The inner LoadingText button has a half-transparent black
 * layer and a text layer. When its text changes, it requests a new string texture and swaps it in
 * only once the GL texture exists, removing the old one.
 */
package ru.elvetec.gamelib

class Loading(interface3D: Interface3D) : MyFragment(interface3D) {
    var loadingText = LoadingText()
    var init = false
    override fun initFragment() {
        super.initFragment()
        init = true
    }

    override fun sendScreenName() {
        interface3D.myApplication.myAnalitics.d("Loading")
    }

    override fun drawFragment() {
        super.drawFragment()
        // Initialization is lazy: the first draw runs it if nothing has called initFragment yet.
        if (!init) {
            initFragment()
        }
        if (interface3D.myApplication.isLoaded) {
            // A level whose status is still New opens the menu; any other status resumes into the
            // pause screen.
            if (interface3D.myApplication.level.status === LevelStatus.New) {
                interface3D.nextFragment = interface3D.menu
            } else {
                interface3D.nextFragment = interface3D.pause
            }
            // Clearing the reference means this loading fragment is not reached from the interface
            // again.
            interface3D.loading = null
        }
    }

    override fun hide() {
        // Only the first layer's texture, the black background, is removed here.
        val texture = loadingText.layers[0].texture
        texture?.remove()
    }

    inner class LoadingText : Button3D(interface3D.myRenderer) {
        var text = ""
        var loadedText = ""
        var nextTexture: TexturesCash.Texture? = null

        init {
            addLayer(myRenderer.texturesCash.getTexture(R.drawable.black))
            layers[0].color = floatArrayOf(0f, 0f, 0f, 0.5f)
            createText(0f)
            loadedText = text
            addLayer(
                myRenderer.texturesCash.getTextureFromString(text),
                true
            )
            layers.last().size = 0.5f
        }

        fun createText(progress: Float) {
            text =
                interface3D.myRenderer.myApplication.getString(R.string.loadingText) + " " + (progress * 100).toInt() + "%"
        }

        override fun draw() {
            // A new texture is requested only when none is pending. Setting loadedText stops the
            // same text from being requested again. A newer text waits until the pending texture
            // has been swapped in.
            if (text != loadedText && nextTexture == null) {
                nextTexture = myRenderer.texturesCash.getTextureFromString(text)
                loadedText = text
            }
            // Swapping waits for the GL texture, so the old label stays visible and no empty layer
            // is drawn in between.
            if (nextTexture != null && nextTexture!!.getGLESTexture() != null) {
                layers.last().texture?.remove()
                layers.last().texture = nextTexture
                nextTexture = null
            }
            super.draw()
        }

        override fun init() {
            // The position and size are set before super.init so the base setup uses them.
            this.x = 0.5f
            this.y = 0.5f
            sizeX = 1f
            sizeY = 1.0f
            super.init()
        }
    }
}
