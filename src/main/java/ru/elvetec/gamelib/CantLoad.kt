/*
 * Throwable with an optional message; catch (e: Exception) does not catch it.
 */
package ru.elvetec.gamelib

class CantLoad : Throwable
{
    constructor():super()
    constructor(s:String?):super(s)
}
