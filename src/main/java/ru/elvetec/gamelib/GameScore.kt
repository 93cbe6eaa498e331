/*
 * Tracks each level's score and the spending on purchased buttons; the available score is the
 * total minus what was spent. Construction reads scores for levels below currentLevel from storage
 * and the prices of purchased buttons from the renderer's Paint. After that, setLevelScore and
 * purchase keep both sums current, and setLevelScore also writes the new score to storage.
 */
package ru.elvetec.gamelib

import android.util.SparseIntArray
import kotlin.math.max

open class GameScore(val myApplication: MyApplication) {
    /**
     * purchase sums prices over this whole list, so a button bought twice counts once.
     */
    private val purchased = mutableListOf<Paint.EachSelectableButton>()

    var spendedSumm:Int = 0
    get() = field
        private set

    private var scoreAllLevels:Int = 0

    private val scoreByLevels = SparseIntArray()
    private val maxScoreByLevels = SparseIntArray()

    private fun loadLevelScore(level:Int):Int {
        return myApplication.storage.getInt("level_$level")
    }

    init {
        loadFromStorage()
    }


    fun getLevelScore(id:Int):Int {
        return scoreByLevels[id]
    }

    fun getLevelBonuses(id:Int):Int {
        return maxScoreByLevels[id]
    }

    /**
     * Clamped at zero, so 120 spent against 100 earned gives 0 rather than -20.
     */
    fun getAvailableScore() = max(0, scoreAllLevels - spendedSumm)

    fun loadFromStorage() {
        spendedSumm = loadSpended()
        scoreAllLevels = loadScoreAllLevels()
    }


    fun loadScoreAllLevels():Int {
        var retval = 0
        // Reads levels 0 to currentLevel - 1 and fills both per-level maps while summing.
        for (i in 0 until myApplication.currentLevel) {
            val levelScore = loadLevelScore(i)
            scoreByLevels.put(i, levelScore)
            val stars = myApplication.storage.getInt("bonusesCount_$i")
            maxScoreByLevels.put(i, stars)
            retval += levelScore
        }
        return retval
    }

    fun loadSpended():Int {
        val paint = myApplication.myRenderer.interface3D.paint
        if (paint is Paint) {
            val arrays = paint.selectableArrays
            if (arrays!=null) {
                var retval = 0
                arrays.forEach { array -> array.selectableButtons.forEach { button ->
                    if (!array.only1Purchase && button.purchased) {
                        purchased.add(button)
                        retval += button.price
                    }
                } }
                return retval
            }
        }
        return 0
    }

    fun purchase(purchase:Paint.EachSelectableButton) {
        if (!purchased.contains(purchase)) purchased.add(purchase)
        spendedSumm = purchased.map{
            it.price
        }.sum()
    }

    fun setLevelScore(levelId:Int, score:Int, maxScore:Int?) {
        val total = scoreByLevels.get(levelId)
        // A lower score is ignored and an equal one is rewritten. A level not yet loaded reads as
        // 0 from the SparseIntArray.
        if (total > score)
            return
        scoreByLevels.put(levelId, score)
        myApplication.storage.setAny("level_$levelId", score)

        if (maxScore!=null) {
            maxScoreByLevels.put(levelId, maxScore)
            myApplication.storage.setAny("bonusesCount_$levelId", maxScore)
        }
        // Adds only the improvement: with 5 stored and a new score of 8, the total grows by 3.
        scoreAllLevels += score-total
    }


}
