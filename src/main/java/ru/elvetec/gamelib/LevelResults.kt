/*
 * Immutable outcome of a level: success, score, maximum score and unlocked textures.
 */
package ru.elvetec.gamelib

data class LevelResults(val isSuccess:Boolean, val levelScore:Int, val maxScore:Int,val unlockedPaints:List<TexturesCash.Texture>)
