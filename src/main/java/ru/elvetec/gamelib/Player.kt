/*
 * Holds one rating entry with its place, level score and player name, all mutable.
 */
package ru.elvetec.gamelib

class Player (
    var positionInRating: Int,
    var levelScore: Int,
    var name: String
)
