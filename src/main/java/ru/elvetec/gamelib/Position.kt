/*
 * Holds four mutable integers: w, h, top and left.
 */
package ru.elvetec.gamelib

class Position(var w: Int, var h: Int, var top:Int, var left:Int)
