/*
 * Names two projection kinds, Ortho and Persp.
 */
package ru.elvetec.gamelib

enum class ProjectionType{
    Ortho,
    Persp
}
