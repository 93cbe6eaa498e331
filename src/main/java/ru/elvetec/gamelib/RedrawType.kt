/*
 * Lists four redraw modes: once, eachFrame, quality10fps and quality1fps.
 */
package ru.elvetec.gamelib

enum class RedrawType{
    once,
    eachFrame,
    quality10fps,
    quality1fps
}
