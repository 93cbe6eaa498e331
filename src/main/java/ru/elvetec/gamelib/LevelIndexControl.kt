/*
 * Keeps the highest unlocked level in storage under "levelId", accepting only larger values up to
 * maxLevels, and clamps selectedLevel to it.
 */
package ru.elvetec.gamelib

class LevelIndexControl(val myApplication: MyApplication) {

    var maxAvailableLevel= myApplication.storage.getInt("levelId")
        set(value){
            if (value<=maxLevels && field+1<=value) {
                field = value
                myApplication.storage.setAny("levelId", value)
            }
        }

    var maxLevels=Int.MAX_VALUE
    var selectedLevel=maxAvailableLevel
        set(value){field=Math.min(maxAvailableLevel,value)}

}
