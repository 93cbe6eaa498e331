/*
 * Lists five named texturing modes; the constants carry no data or behavior.
 */
package ru.elvetec.gamelib

enum class TextureMethod {
    model,
    XY_Repeat,
    XY,
    XYZ_byNormal,
    fragCoord
}
