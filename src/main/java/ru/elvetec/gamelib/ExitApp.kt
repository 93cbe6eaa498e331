/*
 * Shows an exit screen with a resume button, an exit button and, when the ad object is ready and
 * has an image, a promotion card for another app that opens its store page when tapped. Each part
 * of the card (frame, image, caption and "this is ads" label) checks whether tryNewGameImage has
 * layers. While it has none, that part skips layout, drawing and clicks, and the two buttons move
 * to mid height. Layout switches between two fixed sets of sizes depending on whether
 * myRenderer.weightRatio is above 1. A back press either closes the app or returns to the menu,
 * depending on how soon it follows show().
 */
package ru.elvetec.gamelib

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri

class ExitApp(interface3D: Interface3D):MyFragment(interface3D) {

    /**
     * Time of the last accepted store launch in milliseconds; starting at 0 lets the first tap
     * through the 2000 ms debounce in openMarket.
     */
    private var lastClickTime = 0L

    private val resumeButtonColor = floatArrayOf(0f,1f,0f,0.5f)

    /**
     * Ad image centred on the card; its layer list is the flag every other card element reads, and
     * its own click does nothing, since the store launch is wired to TryNewGameFon.
     */
    inner class TryNewGameImage:MyFragment.Button3D(interface3D.myRenderer){
        override fun init() {
            // Until the ad is ready this returns before super.init(), leaving layers empty and the
            // element not laid out.
            if (!interface3D.myApplication.adsControl.myAD.isReady()) return
            // The texture is built and cached only once, keyed by the texture's own toString(), so
            // later init calls go straight to layout.
            if (layers.isEmpty()) {
                interface3D.myApplication.adsControl.myAD.image?.let {
                    addLayer(
                        myRenderer.texturesCash.TextureFromBitmap(
                            it,
                            false
                        ).apply { myRenderer.texturesCash.cash.put(toString(), this) }, true)
                    // The sibling elements' init methods return early while this list is empty, so
                    // the fragment's initFragment is called once the layer exists; a repeated call
                    // into this init finds layers non-empty and does not re-enter this block.
                    this@ExitApp.initFragment()
                }
            }
            // Above ratio 1 the image is 0.3 by 0.4 centred at (0.5, 0.5); at 1 or below it
            // becomes 0.5 by 0.25 at (0.5, 0.47).
            if (interface3D.myRenderer.weightRatio>1f){
                x=0.5f
                y=0.5f
                sizeX=0.3f
                sizeY=0.4f
            }else{
                x=0.5f
                y=0.47f
                sizeX=0.5f
                sizeY=0.25f
            }
            super.init()
        }

        override fun click() {

        }
    }

    /**
     * Frame behind the whole card and the target for its taps; it is registered as clickable in
     * its constructor, before any ad is known.
     */
    inner class TryNewGameFon:MyFragment.Button3D(interface3D.myRenderer) {
        init {
            addLayer(interface3D.ramka0)
            allClickableButtons.add(this)
        }
        override fun init() {
            // Depends on tryNewGameImage and tryNewGame both being laid out; without an ad image
            // neither is, so layout is skipped here too.
            if (tryNewGameImage.layers.isEmpty()) return
            sizeX= tryNewGameImage.sizeX*1.2f
            // Reads tryNewGame's current position, so it must already be laid out. For example,
            // with a ratio above 1: fonY = 0.2 - 0.05 = 0.15 and the top is 0.5 + 0.24 = 0.74,
            // giving sizeY 0.59 and y 0.445.
            val fonY=tryNewGame.y-tryNewGame.sizeY*0.5f
            sizeY=(tryNewGameImage.y+tryNewGameImage.sizeY*0.6f)-fonY
            x=0.5f
            y=sizeY/2f+fonY
            super.init()
        }

        override fun click() {
            // Needed because the frame was registered for clicks in its constructor whether or not
            // an ad ever loads.
            if (tryNewGameImage.layers.isEmpty()) return
            openMarket()
        }

    }

    /**
     * Caption from R.string.tryNewGame that sits below the image; drawing it also draws the ad
     * image.
     */
    inner class TryNewGame:Button3D(interface3D.myRenderer) {
        init {
            addLayer(
                 myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.tryNewGame)), true
            )
            // Replaces the selection callback with one that ignores the flag, so selection leaves
            // the caption unchanged.
            setSelectedFun = { _: Boolean -> }
        }

        /**
         * The ad image is drawn before the caption, so the caption lands on top where they
         * overlap.
         */
        override fun draw() {
            if (tryNewGameImage.layers.isEmpty()) return
            tryNewGameImage.draw()
            super.draw()
        }

        override fun click() {

        }

        override fun init() {
            if (tryNewGameImage.layers.isEmpty()) return
            // At ratio 1 or below the caption is 0.4 by 0.05 at y 0.3, so the frame's bottom is
            // 0.275, its top is 0.47 + 0.15 = 0.62, and it gets sizeY 0.345 centred at 0.4475.
            if (interface3D.myRenderer.weightRatio>1f){
                x=0.5f
                y=0.2f
                sizeX=0.25f
                sizeY=0.1f
            }else{
                x=0.5f
                y=0.3f
                sizeX=0.4f
                sizeY=0.05f
            }
            super.init()
        }
    }

    /**
     * Small blue label from R.string.thisIsAds, placed relative to the ad image and drawn together
     * with it.
     */
    inner class ThisIsAdsText:Button3D(interface3D.myRenderer) {
        override fun draw() {
            if (tryNewGameImage.layers.isEmpty()) return
            tryNewGameImage.draw()
            super.draw()
        }

        override fun click() {
        }

        init {
            addLayer(
               myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.thisIsAds), color = Color.BLUE), true
            )
        }
        override fun init() {
            if (tryNewGameImage.layers.isEmpty()) return
            // Above ratio 1 the image is 0.3 by 0.4 at (0.5, 0.5), so the label is 0.06 by 0.08 at
            // (0.41, 0.66): shifted 0.3 of the image width in -x and 0.4 of its height in +y.
            x=tryNewGameImage.x-tryNewGameImage.sizeX*0.3f
            y=tryNewGameImage.y+tryNewGameImage.sizeY*0.4f
            sizeX=tryNewGameImage.sizeX*0.2f
            sizeY=tryNewGameImage.sizeY*0.2f
            super.init()
        }
    }

    /**
     * Tinted background, decor and a text layer shrunk to 0.7; clicking closes the app.
     */
    inner class ExitButton: Button3D(interface3D.myRenderer) {
        init {
            allClickableButtons.add(this)
            addLayer(interface3D.myRenderer.buttonFon0Texture)
            layers[0].color = myRenderer.buttonFonColor
            addLayer(interface3D.myRenderer.buttonDecor0Texture)
            addLayer(
                    myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.exit), interface3D.myRenderer.fontSize*2), true)
            layers.last().size=0.7f
        }
        override fun init() {
            if (interface3D.myRenderer.weightRatio>1f){
                sizeX=0.2f
                sizeY=0.2f
                // Centred at 0.5 - sizeX / 2, so its right edge lands exactly on 0.5, and
                // ResumeButton mirrors it to the right: above ratio 1 the centres are 0.4 and 0.6.
                x=-0.2f/2f+0.5f
                y=0.85f
            }else{
                sizeX=0.5f
                sizeY=0.1f
                x=-0.5f/2+0.5f
                y=0.7f
            }
            // Without an ad card the button drops from 0.85 or 0.7 to mid height 0.5.
            if (tryNewGameImage.layers.isEmpty()) y=0.5f
            super.init()
        }
        override fun click() {
            closeGame()
        }
    }

    /**
     * Green-backed button that returns to the menu; while selected its background switches to
     * buttonFonColor_Selected.
     */
    inner class ResumeButton: Button3D(interface3D.myRenderer) {
        init {
            allClickableButtons.add(this)
            addLayer(interface3D.myRenderer.buttonFon0Texture)
            layers[0].color = myRenderer.buttonFonColor
            addLayer(interface3D.myRenderer.buttonDecor0Texture)
            addLayer(
                    myRenderer.texturesCash.getTextureFromString(interface3D.myRenderer.myApplication.getString(R.string.resume), interface3D.myRenderer.fontSize*2), true)
            layers.last().size=0.8f
            // Overrides the colour set on layers[0] just above, so the resting colour is this
            // green with alpha 0.7, which the selection callback restores.
            val fs = floatArrayOf(0f,1f,0f,0.7f)
            layers[0].color = fs
            setSelectedFun = { selected: Boolean ->
                layers[0].color = if (selected) myRenderer.buttonFonColor_Selected else fs
            }
        }



        override fun init() {
            if (interface3D.myRenderer.weightRatio>1f){
                sizeX=0.2f
                sizeY=0.2f
                x=0.2f/2f+0.5f
                y=0.85f
            }else{
                sizeX=0.5f
                sizeY=0.1f
                x=0.5f/2+0.5f
                y=0.7f
            }
            if (tryNewGameImage.layers.isEmpty()) y=0.5f
            super.init()
        }
        override fun click() {
            interface3D.nextFragment=interface3D.menu
        }
    }

    /**
     * Records when the screen appears so onBackPressed can measure against it.
     */
    override fun show() {
        showTime = System.currentTimeMillis()
    }

    private var showTime = 0L

    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP","nextFragment= ExitApp")
    }

    /**
     * Declaration order is construction order; the constructors touch no sibling, but
     * TryNewGameFon's init reads both tryNewGameImage and tryNewGame.
     */
    private val tryNewGameImage=TryNewGameImage()
    private val tryNewGameFon=TryNewGameFon()
    private val tryNewGame= TryNewGame()
    private val exitButton = ExitButton()
    private val resumeButton = ResumeButton()
    private val thisIsAdsText= ThisIsAdsText()

    /**
     * The next fragment is set to the menu before the activity is asked to close; when
     * mainActivity is null only that switch happens.
     */
    private fun closeGame(){
        interface3D.nextFragment=interface3D.menu
        interface3D.myApplication.mainActivity?.closeApp()
    }

    private fun openMarket(){
        try{
            // Taps within 2000 ms of the last accepted one are ignored; the time is stored before
            // launching, so a failed launch still starts the wait.
            if (System.currentTimeMillis()-lastClickTime<2000) return
            lastClickTime=System.currentTimeMillis()
            interface3D.myRenderer.myApplication.myAnalitics.i("ExitApp","My Ad click. ${interface3D.myApplication.adsControl.myAD.appToPromoute}")
            // Without a package name to promote nothing is launched, though the click is still
            // logged and counted.
            interface3D.myApplication.adsControl.myAD.appToPromoute?.let {
                val marketIntent = Intent(
                    Intent.ACTION_VIEW
                    , Uri.parse("market://details?id=$it")
                )
                for (app in interface3D.myRenderer.myApplication.packageManager.queryIntentActivities(marketIntent, 0)) {
                    if (app.activityInfo.applicationInfo.packageName == "com.android.vending") {
                        val activity = app.activityInfo
                        val name = ComponentName(
                            activity.applicationInfo.packageName,
                            activity.name
                        )
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).or(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        marketIntent.component = name
                        interface3D.myRenderer.myApplication.startActivity(marketIntent)
                        return
                    }
                }
                // Reached when no resolving activity belongs to com.android.vending; opens the
                // same package's page on the Play Store website instead.
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$it")
                )
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                interface3D.myRenderer.myApplication.startActivity(browserIntent)
            }

        }catch (t:Throwable){
            // Any failure, such as no activity able to handle the intent, is reported through
            // myAnalitics.e and swallowed, leaving the screen as it was.
            interface3D.myRenderer.myApplication.myAnalitics.e(t)
        }
    }

    override fun click (x:Float,y:Float){
        super.click(x, y)
    }

    /**
     * A back press less than 1000 ms after show() closes the game; a later one only returns to the
     * menu.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis()-showTime<1000) closeGame() else interface3D.nextFragment=interface3D.menu
    }
}
