/*
 * Turns touch input into camera zoom and hero direction changes, according to the application's
 * control type. pointerDown handles the button and tap modes, while maybeSwipe handles the swipe
 * modes and lowers its movement threshold when the swipe points the way the stairs continue. All
 * direction changes go through the hero's turnRight flag, and both handlers ignore input while the
 * level is not in play.
 */
package velravan.alexey.princess

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ru.elvetec.gamelib.ControlTypes
import ru.elvetec.gamelib.LevelStatus
import ru.elvetec.gamelib.MultiTouchControlAbstract
import ru.elvetec.gamelib.MyApplication
import ru.elvetec.gamelib.StoredTouch

class MyTouchControl(myApplication: MyApplication) : MultiTouchControlAbstract(myApplication) {
    override fun zoom(change: Float) {
        (myApplication.myRenderer.gameRenderer as GameRenderer).cameraZoom = max(
            0f, min(
                1f, (myApplication.myRenderer.gameRenderer as GameRenderer).cameraZoom + change
            )
        )
    }

    override fun pointerDown(lastStoredAction: StoredTouch) {
        when (myApplication.controlType) {
            ControlTypes.buttonsAndSwipes, ControlTypes.buttons -> {
                val level = myApplication.level as Level
                val girl = level.gameHero as Level.Girl
                if (!level.isPlayInProgress() || level.isGameOver()) return
                // A press on the right half of the screen faces the hero right; for example, x 700
                // on a 1080-wide view is past 540.
                girl.turnRight = lastStoredAction.point.x > myApplication.myRenderer.width / 2
            }
            ControlTypes.taptap -> {
                val level = myApplication.level as Level
                if (!level.isPlayInProgress() || level.isGameOver()) return
                val girl = level.gameHero as Level.Girl
                // Each tap flips the current direction, wherever it lands.
                girl.turnRight = !girl.turnRight
            }
            else -> {}
        }
    }

    override fun maybeSwipe(dx: Float, dy: Float): Boolean {
        var swipe = false
        if (myApplication.level.status == LevelStatus.Progress) {
            val controlType = myApplication.controlType
            if ((controlType == ControlTypes.buttonsAndSwipes) || (controlType == ControlTypes.gravityAndSwipe) || (controlType == ControlTypes.swipes)) {
                val toRight = dx > 0
                val missingStepX = 0f
                val level = myApplication.level as Level
                val girl = level.gameHero as Level.Girl

                // Steps are looked up by the integer part of the hero's y, so the current, next
                // and following steps are at y, y+1 and y+2; a missing step counts as x 0.
                val step1 = level.allSteps[girl.y.toInt()]
                val x1 = (step1?.x ?: missingStepX)

                val step2 = level.allSteps[girl.y.toInt() + 1]
                val x2 = (step2?.x ?: missingStepX)

                val distanceX = abs(girl.x - x1)
                val distanceY = abs(girl.y - girl.y.toInt())

                // a swipe towards the next step's side needs only a tiny movement
                var towardsNextStep = false
                // Near the current step (a Manhattan distance under 1.05), the direction is judged
                // from the current step to the next one; otherwise, if the hero is close to the
                // next step, it is judged from the next step to the one after. For example, with
                // the hero at (2, 5.3), step 5 at x 2 and step 6 at x 3, the distance is 0.3, so a
                // right swipe counts as towards the next step.
                if (distanceX + distanceY < 1.05f) towardsNextStep = (x2 > x1) == toRight else {
                    val distanceX2 = abs(girl.x - x2)
                    val distanceY2 = abs(girl.y - (girl.y.toInt() + 1))
                    if (distanceX2 + distanceY2 < 1.05f) {
                        val step3 = level.allSteps[girl.y.toInt() + 2]
                        val x3 = (step3?.x ?: missingStepX)
                        towardsNextStep = (x3 > x2) == toRight
                    }
                }

                // Continuing the example, a right swipe turns the hero once dx exceeds 0.01, while
                // a left swipe needs a dx larger than 0.2 in size.
                val delta = if (towardsNextStep)
                    0.01f else 0.2f
                if (abs(dx) > delta) {
                    girl.turnRight = toRight
                    swipe = true
                }
            }
        }
        // True only when the swipe set a direction; a zero or small dx leaves swipe false.
        return swipe
    }
}
