/*
 * Plain mutable holder for a button's position and its X and Y sizes.
 */
package ru.elvetec.gamelib

data class Button3DParams(var x: Float, var y: Float, var sizeX: Float, var sizeY: Float)
