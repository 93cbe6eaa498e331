/*
 * A fragment that raises the alpha of a Shirma layer over framesToBlack frames. At that frame it
 * shows an interstitial ad if adsControl allows one. Otherwise it asks for feedback, or goes to
 * the menu if askFeedback returns false. After framesToBlack+framesToWite frames it switches to
 * the menu. show restarts the count. hide advances selectedLevel by one, capped at currentLevel,
 * and scrolls the menu's level selector to it.
 */
package ru.elvetec.gamelib

import kotlin.math.min

class ShowAds(interface3D: Interface3D) : MyFragment(interface3D) {
    private var frame = 0

    var framesToBlack = 60
    var framesToWite = 180
    private val  shirma= Shirma()

    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP","nextFragment= ShowAds")
    }

    override fun show() {
        frame = 0
    }

    override fun drawFragment() {
        if(frame++<=framesToBlack){
            // frame is already incremented here, so with framesToBlack 60, frame 1 gives alpha
            // 0.02, frame 30 gives 0.5 and frame 60 gives 1.
            shirma.layers[0].color[3] = 1f-min(0.98f,1f-frame/(framesToBlack*1f))
            if(frame == framesToBlack) {
                if(interface3D.myApplication.adsControl.canShowInterstitialAd()){
                    interface3D.myRenderer.myApplication.myAnalitics.d("TMP","canShowInterstitialAd")
                    interface3D.myApplication.adsControl.showAD()
                }else{
                    if(!interface3D.myApplication.askFeedback())
                        interface3D.nextFragment = interface3D.menu

                }


            }
        }

        if(frame>=framesToBlack+framesToWite) interface3D.nextFragment = interface3D.menu
        super.drawFragment()
    }

    override fun hide() {
        interface3D.myApplication.selectedLevel = min(interface3D.myApplication.currentLevel, interface3D.myApplication.selectedLevel+1)
        (interface3D.menu as? Menu)?.levelSelect?.myScrollable?.scroll = interface3D.myApplication.selectedLevel.toFloat()
    }

    inner class Shirma : Button3D(interface3D.myRenderer) {

        override fun click() {

        }

        init {
            addLayer(interface3D.myRenderer.texturesCash.getTexture(R.drawable.shirma))
            layers[0].color = floatArrayOf(1f, 1f, 1f, 0f)
            sizeX = 1f
            sizeY = 1f
            x = 0.5f
            y = 0.5f
        }
    }
}
