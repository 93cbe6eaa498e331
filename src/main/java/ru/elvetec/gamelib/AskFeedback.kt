/*
 * Shows a feedback screen made of Button3D sprites: a kitten image with two captions placed
 * relative to it, plus a close button and a rate button. Tapping the kitten or the rate button
 * calls openMarket, which opens the app's store listing. The close and rate buttons both leave
 * through onBackPressed, which sets interface3D.nextFragment to interface3D.menu. Each init
 * override computes its layout from myRenderer.weightRatio and, for the kitten, the renderer's
 * width and height.
 */
package ru.elvetec.gamelib

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri

class AskFeedback(interface3D: Interface3D) : MyFragment(interface3D) {


    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "nextFragment= AskFeedback")
    }

    override fun onBackPressed() {
        // CancelButton and RateButton both call this to leave the screen.
        interface3D.nextFragment = interface3D.menu
    }

    private val kitten = Kitten()
    private val kittenText0 = KittenText0()
    private val kittenText1 = KittenText1()

    private val cancelButton = CancelButton()
    private val rateButton = RateButton()


    /**
     * click checks only these two buttons, then the kitten on its own; the two caption sprites are
     * never checked.
     */
    private val buttons3DImage = ArrayList<Button3D>()

    init {
        buttons3DImage.add(cancelButton)
        buttons3DImage.add(rateButton)
    }

    /**
     * Epoch milliseconds of the last accepted openMarket call; the initial 0 lets the first call
     * through.
     */
    private var lastClickTime: Long=0

    // Opens the Play Store app if it is installed, otherwise the store web page.
    private fun openMarket() {
        // Calls within 2000 ms are dropped: with lastClickTime 10000, a call at 11500 returns, and
        // a call at 12000 proceeds.
        if (System.currentTimeMillis() - lastClickTime < 2000) {
            return
        }
        try {
            // Stored before any launch attempt, so a call that then throws still blocks the next
            // 2000 ms.
            lastClickTime = System.currentTimeMillis()
            interface3D.myRenderer.myApplication.myAnalitics.i("Feedback", "go to market")
            val appPackageName = interface3D.myRenderer.myApplication.packageName
            val marketIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            val marketFound: List<ResolveInfo> =
                interface3D.myRenderer.myApplication.packageManager.queryIntentActivities(
                    marketIntent,
                    0
                )
            // Only the first resolver from com.android.vending is launched, and the return skips
            // the web fallback; other store apps in the list are ignored.
            for (info in marketFound) {
                if (info.activityInfo.applicationInfo.packageName == "com.android.vending") {
                    val activityInfo = info.activityInfo
                    val componentName = ComponentName(
                        activityInfo.applicationInfo.packageName, activityInfo.name
                    );
                    // The reset and clear flags and the explicit component apply only to the Play
                    // Store launch. Setting the component makes the intent go straight to that
                    // activity.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    marketIntent.component = componentName;
                    interface3D.myRenderer.myApplication.startActivity(marketIntent);
                    return
                }
            }
            val otherMarketIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
            )
            // Started from the application context, so it needs a new task as well.
            otherMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            interface3D.myRenderer.myApplication.startActivity(otherMarketIntent)
        } catch (e: Throwable) {
            interface3D.myRenderer.myApplication.myAnalitics.e(e)
        }
    }

    override fun click(x: Float, y: Float) {
        // Every button whose area contains the point fires, so overlapping buttons would all fire;
        // the kitten is checked last.
        super.click(x, y)
        for (button in buttons3DImage) {
            if (button.isHere(x, y)) {
                button.click()
            }
        }
        if (kitten.isHere(x, y)) {
            kitten.click()
        }
    }

    inner class KittenText0() : Button3D(interface3D.myRenderer) {
        override fun init() {
            // Taken from the kitten's current fields: with kitten.y 0.3 and sizeY 0.5, this
            // caption gets y 0.15 and height 0.05, while KittenText1 gets y 0.2.
            x = kitten.x
            y = kitten.y -kitten.sizeY*0.3f
            sizeX = kitten.sizeX * 0.5f
            sizeY = kitten.sizeY * 0.1f
            super.init()
        }

        init {
            addLayer(
                (myRenderer.texturesCash.getTextureFromString(
                    myRenderer.myApplication.getString(R.string.feedback),
                    h = myRenderer.fontSize * 2
                )),
                true
            )

            layers[0].color = floatArrayOf(0.66796875f, 0.05078125f, 0.6015625f, 1.0f)

        }

    }
    inner class KittenText1() : Button3D(interface3D.myRenderer) {
        override fun init() {
            x = kitten.x
            y = kitten.y -kitten.sizeY*0.2f
            sizeX = kitten.sizeX * 0.5f
            sizeY = kitten.sizeY * 0.1f
            super.init()
        }

        init {
            addLayer(
                (myRenderer.texturesCash.getTextureFromString(
                    myRenderer.myApplication.getString(R.string.feedback3),
                    h = myRenderer.fontSize * 2
                )),
                true
            )

            layers[0].color = floatArrayOf(0.66796875f, 0.05078125f, 0.6015625f, 1.0f)

        }

    }
    inner class Kitten() : Button3D(interface3D.myRenderer) {
        override fun init() {
            // A weightRatio above 1 selects y 0.375 and sizeY 0.75; otherwise y is 0.3 and sizeY
            // is 0.5.
            if(myRenderer.weightRatio > 1f){
                x = 0.5f
                y = 0.75f/2
                sizeY = 1.5f/2
                // On a renderer 1920 wide and 1080 high, sizeY 0.75 gives sizeX 0.75 * 1080 / 1920
                // = 0.421875.
                sizeX = sizeY * myRenderer.height / myRenderer.width
            }else{
                x = 0.5f
                y = 0.3f
                sizeY = 0.5f
                sizeX = sizeY * myRenderer.height / myRenderer.width
            }

            super.init()
        }

        init {
            addLayer(
                (myRenderer.texturesCash.getTextureMasked(
                    texture = R.drawable.kitten,
                    mask = R.drawable.kitten_mask
                )),
                true
            )

        }

        override fun click() {
            openMarket()
        }
    }


    inner class CancelButton() : Button3D(interface3D.myRenderer) {
        override fun init() {
            if(myRenderer.weightRatio > 1f){
                sizeX = 0.2f
                sizeY = 0.2f
                // Cancel uses 0.5 - sizeX/2 and Rate uses 0.5 + sizeX/2, so the two are symmetric
                // about 0.5: sizeX 0.2 gives 0.4 and 0.6.
                x = 0.5f - sizeX/2
                y = 0.85f
            }else{
                sizeX = 0.5f
                sizeY = 0.1f
                x = 0.5f - sizeX/2
                y = 0.6f
            }
            super.init()
        }

        init {
            // layers[0] and layers[1] come from addButtonLayers and take the shared button
            // textures; the caption is appended after them, so layers.last() is the text.
            addButtonLayers()
            layers[0].texture = myRenderer.buttonFon0Texture
            layers[1].texture = myRenderer.buttonDecor0Texture

            addLayer(
                myRenderer.texturesCash.getTextureFromString(
                    myRenderer.myApplication.getString(R.string.Close),
                    h = myRenderer.fontSize * 2
                ),
                true
            )
            layers.last().size=0.8f
        }

        override fun click() {
            onBackPressed()
        }
    }

    inner class RateButton() : Button3D(interface3D.myRenderer) {
        override fun init() {
            if(myRenderer.weightRatio > 1f){
                sizeX = 0.2f
                sizeY = 0.2f
                x = 0.5f+ sizeX/2
                y = 0.85f
            }else{
                sizeX = 0.5f
                sizeY = 0.1f
                x = 0.5f+ sizeX/2
                y = 0.6f
            }
            super.init()
        }

        init {
            addButtonLayers()
            layers[0].texture = myRenderer.buttonFon0Texture
            layers[1].texture = myRenderer.buttonDecor0Texture

            addLayer(
                myRenderer.texturesCash.getTextureFromString(
                    myRenderer.myApplication.getString(R.string.feedback),
                    h = myRenderer.fontSize * 2
                ),
                true
            )
            layers.last().size=0.8f

            // fs is the colour used when the button is not selected; the lambda switches layers[0]
            // to buttonFonColor_Selected while selected and back to fs afterwards.
            val fs = floatArrayOf(0.0f, 1.0f, 0.0f, 0.7f)
            layers[0].color = fs
            setSelectedFun = { selected ->
                layers[0].color = if(selected) myRenderer.buttonFonColor_Selected else fs
            }

        }

        var texture: TexturesCash.Texture? = null
        var greenColor: FloatArray = floatArrayOf(0.0f, 1.0f, 0.0f, 0.5f)

        override fun click() {
            // onBackPressed runs even when openMarket returned early through the 2000 ms guard or
            // caught an error.
            openMarket()
            onBackPressed()
        }
    }

}
