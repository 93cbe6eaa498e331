/*
 * States of a level; isGameOver treats Win and GameOver alike.
 */
package ru.elvetec.gamelib

enum class LevelStatus {
    New, Progress, Pause,
    GameOver,Win
}
