/*
 * Drives the in-game screen. Each frame it refreshes images marked initNonStop and any score
 * counters. It then compares the level this fragment holds with the application's current level
 * and reads that level's status to pick the next fragment: the menu, the pause screen, the results
 * screen or the ads screen. The level field must be set from outside, and nextFragment is only a
 * request.
 */
package ru.elvetec.gamelib

open class Play(interface3D: Interface3D) : MyFragment(interface3D) {

    var scoreFields:ArrayList<Button3DImage_Counter>? = null
    private var singleImages = ArrayList<Button3D_SingleImage>()

    override fun drawFragment() {
        for (image in singleImages) {
            if (image.initNonStop) image.init()
        }
        // A null list means this screen has no counters.
        if (scoreFields!=null) for (scoreField in scoreFields!!) scoreField.updateFun()


        // A mismatch asks for the menu, but a later Win, GameOver or Pause branch in the same
        // frame can still overwrite nextFragment.
        if (interface3D.myApplication.level != level) {
            interface3D.nextFragment = interface3D.menu
        }
        // A local copy lets the compiler smart-cast the mutable property after the null check.
        val playedLevel = level
        if (playedLevel != null) {
            when (playedLevel.status) {
                // The comparison with the delay is strict. With winDelaySec = 2, a delay of 2.0
                // keeps waiting and 2.1 moves on.
                LevelStatus.Win -> {
                    // Win waits winDelaySec and GameOver gameOverDelaySec, then show the results if
                    // there are any and the ads screen if not.
                    if (playedLevel.delay > playedLevel.winDelaySec){
                        if (playedLevel.getLevelResults() == null) interface3D.nextFragment = interface3D.showAds
                        else {
                            playedLevel.getLevelResults()?.let {
                                // Results are copied into the results fragment before it is
                                // requested, so it has them when shown.
                                interface3D.levelResult.setLevelResult(it.isSuccess, it.levelScore, it.maxScore,
                                    it.unlockedPaints)
                            }
                            interface3D.nextFragment = interface3D.levelResult
                        }
                    }
                }
                LevelStatus.GameOver -> {
                    if (playedLevel.delay > playedLevel.gameOverDelaySec){
                        if (playedLevel.getLevelResults() == null) interface3D.nextFragment = interface3D.showAds
                        else {
                            playedLevel.getLevelResults()?.let {
                                interface3D.levelResult.setLevelResult(it.isSuccess, it.levelScore, it.maxScore,
                                    it.unlockedPaints)
                            }
                            interface3D.nextFragment = interface3D.levelResult
                        }
                    }
                }
                // Pause status set anywhere makes the next frame switch to the pause screen.
                LevelStatus.Pause -> {
                    interface3D.nextFragment = interface3D.pause
                }
                else -> {}
            }
        }
        super.drawFragment()
    }

    override fun onBackPressed() {
        interface3D.nextFragment = interface3D.pause
    }

    /**
     * While this is null the status checks are skipped. If the application has a level, the
     * comparison above also sends the screen to the menu.
     */
    var level: LevelAbstract? = null


    override fun sendScreenName() {
        // The reported name uses the application's current level, not the level field.
        interface3D.myRenderer.myApplication.myAnalitics.d("Play level" + interface3D.myRenderer.myApplication.level.levelId)
    }

}
