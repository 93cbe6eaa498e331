/*
 * Base for a level that holds the score, the bonus count and a LevelStatus. On win it records the
 * score and analytics and unlocks the next level, while subclasses override the step, results and
 * restore hooks.
 */
package ru.elvetec.gamelib

abstract class LevelAbstract(val levelId:Int,val myApplication: MyApplication){
    var levelScore=0
    var gameHero:GameHero?=null
    var bonusesCount:Int=0
    var status=LevelStatus.New
    var gameOverDelaySec=1.0f

    fun isGameOver() = status==LevelStatus.Win || status==LevelStatus.GameOver
    /**
     * True once play has started and still true after Win or GameOver; false for New and Pause.
     */
    fun isPlayInProgress()=when(status){
        LevelStatus.Progress,LevelStatus.Win,LevelStatus.GameOver -> true
        else -> false
    }
    fun isWin()= status==LevelStatus.Win

    var delay=0f

    open fun stepByTimeNanoSec(frameTimeNanoSec:Long){

        when(status){
            LevelStatus.Win,LevelStatus.GameOver->{
               // Counts seconds since the level ended, e.g. 16,666,667 ns adds about 0.0167.
               delay+=frameTimeNanoSec/1000000000f
            }
            else->{}
        }

    }
    var  winDelaySec=1.0f
    open fun stepByTime(frameTimeMs:Long){

    }

    open fun  getLevelResults(): LevelResults?{
        return null
    }

    open fun  restore(){

    }

    open fun win(){

            status = LevelStatus.Win

            myApplication.myAnalitics.i("LevelWin", levelId.toString())

            myApplication.gameScore.setLevelScore(levelId, levelScore,bonusesCount)
            // This only takes effect if levelId+1 exceeds the stored maximum and is within
            // maxLevels.
            myApplication.levelIndexControl.maxAvailableLevel = levelId + 1

            if (myApplication.myRenderer.interface3D.menu is Menu)
                (myApplication.myRenderer.interface3D.menu as Menu).levelWin(levelId + 1)
            myApplication.netServices.gameRates

    }

    /**
     * Unlike win, saves no score and unlocks nothing.
     */
    open fun gameOver(){
       status=LevelStatus.GameOver
        myApplication.myAnalitics.i("LevelGameOver", levelId.toString())
    }
}
