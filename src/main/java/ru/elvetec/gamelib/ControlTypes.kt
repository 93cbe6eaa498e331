/*
 * Names the control modes; the shown code attaches no behavior to any value.
 */
package ru.elvetec.gamelib

enum class ControlTypes {
    buttons,
    swipes,
    buttonsAndSwipes,
    taptap,
    gravity,
    touch,
    touchAndSwipe,
    gravityAndSwipe
}
