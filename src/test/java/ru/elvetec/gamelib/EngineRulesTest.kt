/*
 * Checks four engine rules on the started MyApplication under Robolectric, driving the app's own
 * objects and reading back what they report. Storage writes typed values as text, with a fallback
 * to an older preferences file. levelIndexControl and gameScore keep level unlocks and best
 * scores. GravControl3 takes a gyroscope step, and MultiTouchControlAbstract decides what counts
 * as a tap. Each test reaches the application through the app getter, so what one call writes
 * (storage keys, the unlocked level) is what the next assertion reads.
 */
package ru.elvetec.gamelib

import android.content.Context
import android.hardware.Sensor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the engine's storage, level progress, score and touch control, on the started app. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * Read anew on each use, so each test works on the application that Robolectric set up for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun storageKeepsValuesAsTextAndFallsBackToTheOldFile() {
        val storage = app.storage
        storage.setAny("count", 7)
        storage.setAny("flag", true)
        storage.setAny("volume", 0.5f)
        // The text "null" is stored like any other value; getInt reads it as 0, while getInteger
        // gives null.
        storage.setAny("unset", "null")
        assertEquals(listOf<Any?>(7, 7, true, 0.5f, 0), listOf(storage.getInt("count"), storage.getInteger("count"),
            storage.getBoolean("flag"), storage.getFloat("volume"), storage.getInt("unset")))
        // Keys never set: getInt falls back to 0, while getAny, getBoolean and getInteger give
        // null.
        assertEquals(listOf<Any?>(null, null, 0, null), listOf(storage.getAny("none"), storage.getBoolean("none"),
            storage.getInt("none"), storage.getInteger("none")))
        // Text that is no integer reads as no integer.
        assertEquals(listOf<Int?>(null, null), listOf(storage.getInteger("unset"), storage.getInteger("volume")))
        // Written as text to the current file on a parallel thread.
        val deadline = SystemClock.uptimeMillis() + 5000
        // Polls in 10 ms steps for at most 5 s; without the wait the assert could run before the
        // background write lands. The raw preferences are read to see the string form.
        while (storage.mSettings.getString("count", null) == null && SystemClock.uptimeMillis() < deadline) Thread.sleep(10)
        assertEquals("7", storage.mSettings.getString("count", null))

        // Older versions kept typed values in the "settings" file; the current file wins over it.
        val old = app.getSharedPreferences(Storage.SETTINGS_NAME_OLD, Context.MODE_PRIVATE)
        // commit rather than apply, so the old file holds these values before the reads below.
        old.edit().putInt("oldLevel", 4).putBoolean("oldFlag", true).putFloat("oldVolume", 0.25f)
            .putString("both", "old").commit()
        storage.mSettings.edit().putString("both", "new").commit()
        // oldLevel, oldFlag and oldVolume exist only in the old file, and they come back as Int,
        // Boolean and Float.
        assertEquals(listOf<Any?>(4, true, 0.25f, "new"), listOf(storage.getInt("oldLevel"), storage.getBoolean("oldFlag"),
            storage.getFloat("oldVolume"), storage.getAny("both")))
    }

    @Test
    fun levelProgressOnlyRisesAndTheBestScoreCounts() {
        val levels = app.levelIndexControl
        val score = app.gameScore
        // A fresh app starts with level 0 as the highest available.
        assertEquals(0, levels.maxAvailableLevel)
        // Level 0 won as LevelAbstract.win saves it: score with its bonus count, then the unlock.
        score.setLevelScore(0, 40, 5)
        levels.maxAvailableLevel = 1
        // Score, bonus count and unlocked level are kept as text under their keys, and the coins
        // equal the one level's score, 40.
        assertEquals(listOf("40", "5", "1"), listOf("level_0", "bonusesCount_0", "levelId").map { app.storage.getAny(it) })
        assertEquals(40, app.availableCoins)
        // A lower score for the same level (30 < 40) neither replaces the best nor adds coins.
        score.setLevelScore(0, 30, 5)
        assertEquals(listOf(40, 40), listOf(score.getLevelScore(0), app.availableCoins))
        // Raising level 0 to 55 adds the difference of 15, and level 1 adds 20, so the coins go 40
        // → 55 → 75.
        score.setLevelScore(0, 55, 5)
        score.setLevelScore(1, 20, 3)
        assertEquals(listOf(55, 5, 75), listOf(score.getLevelScore(0), score.getLevelBonuses(0), app.availableCoins))

        // Lowering is ignored: setting 0 after 1 keeps 1.
        levels.maxAvailableLevel = 0
        assertEquals(1, levels.maxAvailableLevel)
        // With maxLevels = 2, the value 3 is refused and 1 stays, while 2 is accepted. A selected
        // level of 5 comes back as 2, and levelId reads "2".
        levels.maxLevels = 2
        levels.maxAvailableLevel = 3
        assertEquals(1, levels.maxAvailableLevel)
        levels.maxAvailableLevel = 2
        levels.selectedLevel = 5
        assertEquals(listOf(2, 2, "2"), listOf(levels.maxAvailableLevel, levels.selectedLevel, app.storage.getAny("levelId")))
        // The total read back from storage counts the levels below the highest reached.
        assertEquals(75, app.scoreAllLevels)
    }

    @Test
    fun theGyroscopeTurnsTheGravityControlOnlyByTheTimeSinceItsLastStep() {
        // The gyroscope reports 1 rad/s about z before the first gravity step, yet after that step
        // the orientation is still the identity.
        val control = GravControl3(app)
        control.gyroscopeChange(floatArrayOf(0f, 0f, 1f), 0L)
        control.gravityChange(floatArrayOf(0f, 0f, 9.8f), 0L, Sensor.TYPE_GRAVITY)
        assertTrue(control.currentQuaternion.isIdentity())
        // 1 rad/s for the 50 ms or so until the next step.
        Thread.sleep(50)
        // After about 50 ms the z angle should be near 1 rad/s × 0.05 s = 0.05 rad. The range
        // 0.04..1 allows for the sleep running longer than asked.
        control.gravityChange(floatArrayOf(0f, 0f, 9.8f), 0L, Sensor.TYPE_GRAVITY)
        assertTrue(abs(control.currentQuaternion.toAngles(null)[2]) in 0.04f..1f)
    }

    @Test
    fun aTapIsShorterThanHalfASecondAndMovesLessThanAFiftiethOfBothSides() {
        val width = app.myRenderer.width
        val height = app.myRenderer.height
        // The tap limit in pixels is a fiftieth of width plus height; on an 800×480 screen that is
        // 25.6.
        val limit = (width + height) / 50f
        val clicks = mutableListOf<List<Float>>()
        // Anonymous subclass that records each click position it is given.
        val control = object : MultiTouchControlAbstract(app) {
            override fun click(x: Float, y: Float) { clicks += listOf(x, y) }
        }
        val view = View(app)
        // Sends a down at the screen centre and an up ms later, shifted along x by moved pixels.
        // Both events share one down time, so they form one gesture.
        fun touch(ms: Long, moved: Float) {
            val down = SystemClock.uptimeMillis()
            for ((time, action, x) in listOf(Triple(down, MotionEvent.ACTION_DOWN, width / 2f),
                    Triple(down + ms, MotionEvent.ACTION_UP, width / 2f + moved))) {
                val event = MotionEvent.obtain(down, time, action, x, height / 2f, 0)
                control.onTouch(view, event)
                event.recycle()
            }
        }
        // Only the first gesture counts (499 ms, 0.9 of the limit). 500 ms is too long even
        // without movement, and 1.1 of the limit is too far even within 100 ms.
        touch(499, limit * 0.9f)
        touch(500, 0f)
        touch(100, limit * 1.1f)
        // An empty task on the control's single-thread pool completes only after the tasks queued
        // before it, so all clicks are in before the assert.
        control.singleThreadPool.submit {}.get()
        // Click positions come as fractions of the screen: x over width, and 0.5 for the centre's
        // y.
        assertEquals(listOf(listOf((width / 2f + limit * 0.9f) / width, 0.5f)), clicks)
        // No gesture is left in history once each one has had its up.
        assertTrue(control.history.isEmpty())
    }
}
