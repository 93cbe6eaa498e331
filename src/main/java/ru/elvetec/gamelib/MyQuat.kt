/*
 * Defines a quarter turn, π/2, as a Float for angle math.
 */
package ru.elvetec.gamelib

import kotlin.math.PI

val HALF_PI = (PI / 2).toFloat()
