/*
 * Runs the pause screen: while it is shown the application's current level is marked paused, and
 * when it is hidden the level goes back to in-progress. A single resume button is drawn, and its
 * size pulses over time. A tap goes to the base fragment first and then to the button if the point
 * is on it. The button switches to the play fragment, and the back key leads to the menu.
 */
package ru.elvetec.gamelib

import kotlin.math.PI
import kotlin.math.sin

class Pause(interface3D: Interface3D) : MyFragment(interface3D) {

    override fun sendScreenName() {
        interface3D.myRenderer.myApplication.myAnalitics.d("TMP", "nextFragment= Pause")
    }

    override fun hide() {
        // This runs whenever the pause screen is left, including on the way to the menu, so the
        // level is never left in Pause status.
        interface3D.myApplication.level.status = LevelStatus.Progress
    }

    override fun onBackPressed() {
        interface3D.nextFragment = interface3D.menu
    }

    override fun show() {
        // Play.drawFragment also moves to this fragment when it sees Pause status, so either side
        // can start the pause.
        interface3D.myApplication.level.status = LevelStatus.Pause
    }

    override fun click(x: Float, y: Float) {
        super.click(x,y)
        // The button reacts only if isHere reports the point inside it. Otherwise the tap is
        // handled by the base class alone.
        if (resumeButton.isHere(x,y)) resumeButton.click()
    }

    /**
     * Drags are ignored on this screen.
     */
    override fun move(x: Float, y: Float, time: Long) {
    }

    private val resumeButton = ResumeButton()

    inner class ResumeButton : Button3D(interface3D.myRenderer) {
        // Periods are in the same milliseconds as System.currentTimeMillis. The init block sets
        // both to 500.
        var xPeriod=0f
        var yPeriod=0f

        init {
            addButtonLayers()
            layers[0].texture = interface3D.myRenderer.buttonFon0Texture
            layers[1].texture = interface3D.myRenderer.buttonDecor0Texture
            addLayer(myRenderer.texturesCash.getTextureFromString(myRenderer.myApplication.getString(R.string.resume)), true)
            xPeriod = 500f
            yPeriod = 500f
        }

        override fun draw() {
            // Calling init every frame recomputes the pulsing size from the current time before
            // the base draw uses it.
            init()
            super.draw()
        }


        // Position and pulsing size depend on the screen orientation
        override fun init() {
            if(interface3D.myRenderer.weightRatio > 1f){
                x = 0.5f
                y = 0.5f
                // Time modulo xPeriod*2π, divided by xPeriod, gives a phase in [0, 2π). With 500
                // the pulse repeats about every 3142 ms, and sizeX swings between 0.18 and 0.22.
                sizeX = (0.2f + sin(System.currentTimeMillis().toDouble()%(xPeriod*PI*2)/xPeriod)*0.02).toFloat()
                sizeY = (0.2f + sin(System.currentTimeMillis().toDouble()%(yPeriod*PI*2)/yPeriod)*0.02).toFloat()
            } else{
                x = 0.5f
                y = 0.4f
                sizeX = (0.5f + sin(System.currentTimeMillis().toDouble()%(xPeriod*PI*2)/xPeriod)*0.03).toFloat()
                sizeY = (0.1f + sin(System.currentTimeMillis().toDouble()%(yPeriod*PI*2)/yPeriod)*0.01).toFloat()
            }
            // The base init runs after x, y and the sizes are set, so it sees this frame's values.
            super.init()
        }

        override fun click() {
            // The status is set here as well as in hide, so it is Progress before the play
            // fragment draws.
            myRenderer.myApplication.level.status = LevelStatus.Progress
            interface3D.nextFragment = interface3D.play
            myRenderer.myApplication.myAnalitics.d("TMP", "StartButton click")
        }
    }
}
